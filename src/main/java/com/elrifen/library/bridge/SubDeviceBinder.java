/*
 * Runs bind and unbind tasks for locks under one gateway, using the task handling of
 * ResultChecker. Each task has a send step and a checkResult step, and reports to its owning
 * binder by sequence through taskSent, taskSendFailed, taskFailed and taskSucceeded. A bind goes
 * query-bind-req, then query-bind-res, whose status decides the next step, then sub-bind and bind
 * through BindCallback and BindResultCallback. An unbind skips the send and goes sub-unbind, then
 * unbindDevice, through UnbindStepCallback and UnbindResultCallback.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.api.BindRequestCallback;
import com.elrifen.library.api.SubBindCallback;
import com.elrifen.library.api.SubUnbindCallback;
import com.elrifen.library.api.SubdeviceResultCallback;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;
import com.elrifen.library.core.net.model.SubdeviceResultBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.wifidev.task.ResultChecker;
import com.elrifen.library.wifidev.task.TaskCallback;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 子设备基类
 */
public abstract class SubDeviceBinder extends ResultChecker {

    public static final int DEFAULT_CODE = 0;
    /**
     * Master gateway. Each task reads its ID when it is built, so replacing it later does not move
     * tasks that already exist.
     */
    public Gateway gateway;

    public SubDeviceBinder(Gateway master) {
        gateway = master;
    }

    /**
     * Looks up the bridge record for this gateway's ID in the shared repository on each call.
     */
    public final AlfredBridge getBridge() {
        DeviceRepositoryProxy proxy = DeviceRepositoryProxy.getInstance();
        return proxy.repository.getBridge(gateway.getDeviceID());
    }


    /**
     * 绑定安全设备任务
     */
    public final class BindTask extends Task {
        /**
         * Lock being bound; send and checkResult read its MAC and type each time they run.
         */
        public KdsLock lock;

        public BindTask(KdsLock device, TaskCallback callback) {
            // The gateway ID becomes master and the lock ID becomes slave, the pair that every
            // request in this task sends.
            super(gateway.getDeviceID(), device.getDeviceID(), 30000L, callback);
            lock = device;
        }

        @Override
        public final void send() {
            BaseApiClient api = Services.deviceUnbindApi;
            String mac = lock.getMac();
            DeviceType type = lock.getType();
            // Acceptance of the request only marks the task as sent; the bind is not done until
            // checkResult sees status 1 and the later steps succeed.
            ApiCallback callback = new ApiCallback() {
                        @Override
                        public final void onSucc(Object o) {
                            JsonObject result = (JsonObject)o;
                            SubDeviceBinder.this.taskSent(sequence);
                        }

                        @Override
                        public final void onFail(Object o) {
                            CloudError cloudError = (CloudError)o;
                            SubDeviceBinder.this.taskSendFailed(sequence, cloudError);
                        }
                    };
            // The gateway ID, lock ID, lock MAC and the value of the lock type identify the
            // request; checkResult sends the same four fields.
            JSONObject params = new JSONObject();
            try {
                params.put("deviceId", master);
                params.put("subDeviceId", slave);
                params.put("subDeviceMac", mac);
                params.put("subDeviceType", type.toValue());
            } catch (JSONException e) {}
            String url = api.resolveUrl("/v1/query-bind-req");
            ((PostRequest) ((PostRequest) new PostRequest<>(url).tag(api)).upJson(api.wrapRequest(params)))
                    .execute(new BindRequestCallback(callback));
        }

        @Override
        public final void checkResult() {
            BaseApiClient api = Services.deviceUnbindApi;
            String mac = lock.getMac();
            DeviceType type = lock.getType();
            ApiCallback callback = new ApiCallback() {
                        @Override
                        public final void onSucc(final Object o) {
                            SubdeviceResultBean result = (SubdeviceResultBean)o;
                            // Status 0 leaves the task as it is and only logs. Status 1 starts the
                            // sub-bind step, and status 2 fails the task with code -1 and the
                            // request-failed description. Any other value is ignored.
                            switch (result.getStatus()) {
                                case 0:
                                    SubDeviceBinder.this.debug("Task%d checkSlaveResult has no result, continue to check ...", sequence);
                                    break;
                                case 1:
                                    // state is set to STATE_DELAY before the sub-bind request goes
                                    // out, and the rest of the bind then runs in its callbacks.
                                    state = STATE_DELAY;
                                    BaseApiClient bindApi = Services.deviceUnbindApi;
                                    JSONObject params = new JSONObject();
                                    try {
                                        // This call names the pair masterId and slaveId, not
                                        // deviceId and subDeviceId as the query calls do.
                                        params.put("masterId", master);
                                        params.put("slaveId", slave);
                                        params.put("deviceType", lock.getType().toValue());
                                    } catch (JSONException e) {}
                                    // Tagged with the lock ID; its reply reaches BindCallback,
                                    // which posts the final bind.
                                    String url = bindApi.resolveUrl("/v1/sub-bind");
                                    ((PostRequest) ((PostRequest) new PostRequest<>(url).tag(slave)).upJson(bindApi.wrapRequest(params)))
                                            .execute(new SubBindCallback(new BindCallback(BindTask.this)));
                                    break;
                                case 2:
                                    CloudError cloudError = new CloudError(-1,
                                            AlfredError.REQUEST_FAILED.toDescription());
                                    SubDeviceBinder.this.taskFailed(sequence, cloudError);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // A failed result query fails the whole task at once.
                        @Override
                        public final void onFail(Object o) {
                            CloudError cloudError = (CloudError)o;
                            SubDeviceBinder.this.taskFailed(sequence, cloudError);
                        }
                    };
            JSONObject params = new JSONObject();
            try {
                params.put("deviceId", master);
                params.put("subDeviceId", slave);
                params.put("subDeviceMac", mac);
                params.put("subDeviceType", type.toValue());
            } catch (JSONException e) {}
            String url = api.resolveUrl("/v1/query-bind-res");
            ((PostRequest) ((PostRequest) new PostRequest<>(url).tag(api)).upJson(api.wrapRequest(params)))
                    .execute(new SubdeviceResultCallback(callback));
        }

        // 返回任务所属的绑定器
        final SubDeviceBinder owner() {
            // Lets the top-level callbacks report back to the binder that created this task.
            return SubDeviceBinder.this;
        }
    }

    /**
     * 解绑任务
     */
    public final class UnbindTask extends Task {
        public KdsLock lock;

        /**
         * Built like BindTask, with the gateway ID as master and the lock ID as slave.
         */
        public UnbindTask(KdsLock device, TaskCallback callback) {
            super(gateway.getDeviceID(), device.getDeviceID(), 30000L, callback);
            lock = device;
        }

        @Override
        public final void send() {
            // An unbind has no request step, so send marks the task sent at once and the work
            // happens in checkResult.
            SubDeviceBinder.this.taskSent(sequence);
        }

        @Override
        public final void checkResult() {
            BaseApiClient api = Services.deviceUnbindApi;
            JSONObject params = new JSONObject();
            try {
                params.put("masterId", master);
                params.put("slaveId", slave);
                // reserve is sent as the string "1"; the sub-unbind reply goes through
                // SubUnbindCallback to UnbindStepCallback.
                params.put("reserve", "1");
            } catch (JSONException e) {}
            String url = api.resolveUrl("/v1/sub-unbind");
            ((PostRequest) ((PostRequest) new PostRequest<>(url).tag(slave)).upJson(api.wrapRequest(params)))
                    .execute(new SubUnbindCallback(new UnbindStepCallback(UnbindTask.this)));
        }

        // 返回任务所属的绑定器
        final SubDeviceBinder owner() {
            // Gives UnbindStepCallback and UnbindResultCallback the binder to report to.
            return SubDeviceBinder.this;
        }
    }

}
