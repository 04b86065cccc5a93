/*
 * Rebuilds the session's device model from the cloud and reports the result to one waiting caller.
 * refreshDevices runs a chain off the calling thread. The chain does a blocking device-list fetch,
 * then updateDevices, which stages gateways and locks in DeviceCache and then replaces the session
 * lists. It ends with a parallel detail fetch for both kinds and onRebuildComplete, which rebuilds
 * the lock and bridge maps and posts the outcome. rebuildCallback is the shared in-progress
 * marker: it is set before the chain starts and cleared only when the posted notification runs.
 * Lookups by type and ID read only the session lists.
 */
package com.elrifen.library.device;

import android.text.TextUtils;

import com.elrifen.library.business.model.CommonDevice;
import com.elrifen.library.business.model.DeviceDetailsBean;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.callback2.ResultCallback;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.api.DeviceListToken;
import com.elrifen.library.api.KdsLockListToken;
import com.elrifen.library.core.model.AbstractDevice;
import com.elrifen.library.core.model.DeviceAssocStatus;
import com.elrifen.library.core.model.DeviceBean;
import com.elrifen.library.core.model.DeviceGeneralBean;
import com.elrifen.library.core.model.DeviceListBean;
import com.elrifen.library.core.model.FutureException;
import com.elrifen.library.core.net.model.DeviceDetailRequest;
import com.elrifen.library.core.net.model.DeviceInfoBean;
import com.elrifen.library.core.net.model.DeviceInfosBean;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;
import com.elrifen.library.session.SessionState;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java9.util.concurrent.CompletableFuture;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractDeviceManager extends TaskBase implements DeviceRepository {

    /**
     * Callback of the rebuild in flight; non-null means a refresh is running. It is public and
     * mutable, and whenever it is non-null refreshDevices refuses to start until notifySuccess or
     * notifyFailure clears it.
     */
    public ResultCallback<Void, CloudError> rebuildCallback;

    // Process
    // -----------------------------------------------------------------------------------------------------------------

    public final void updateDevices(final DeviceListBean data) {

        // Runs as the thenAccept stage of refreshDevices with the list from fetchDeviceList. The
        // object returned by getDeviceList is rebuilt rather than replaced, so existing holders
        // keep the same reference.
        trace("Updating devices data ...");
        final DeviceListBean deviceList = SessionState.deviceList;
        deviceList.rebuild(data);

        // buildHostDevice appends to these lists, so they are emptied first to keep entries from
        // an earlier run out.
        DeviceCache.gateways.clear();
        DeviceCache.locks.clear();

        trace("Construct device list general data ...");
        // Only HOST and SLAVE entries are built. A true result means the device was staged, and
        // its association status then only changes the log line. A false result (unsupported type)
        // leaves the device out of both lists.
        for (final DeviceBean dev : deviceList.getDevices()) {
            switch (dev.getAssocType()) {
                case HOST:
                case SLAVE:
                    if (buildHostDevice(dev, deviceList.getDeviceGeneral(dev.getDeviceID()))) {
                        if (dev.getAssocStatus() != DeviceAssocStatus.VALID) {
                            warn("Host device \"%s\" is abnormal!", dev.getDeviceID());
                        } else {
                            trace("Host device \"%s\" need more details", dev.getDeviceID());
                        }
                    }
                    break;
                default:
                    warn("Device \"%s\" has an unknown association type!", dev.getDeviceID());
                    break;
            }
        }
        // The session lists are replaced only after the loop because buildHostDevice looks up each
        // device's previous copy there through getDevice to carry its status over. Filling them
        // earlier would hide those old copies.
        final List<Gateway> gateways = SessionState.gatewayList;
        gateways.clear();
        gateways.addAll(DeviceCache.gateways);
        Collections.sort(gateways);

        final List<KdsLock> locks = SessionState.kdsLockList;
        locks.clear();
        locks.addAll(DeviceCache.locks);
        Collections.sort(locks);
    }

    /**
     * Wraps one entry and its general data in a Gateway or KdsLock and appends it to DeviceCache;
     * returns false for any other type. Status comes from the copy still in the session lists when
     * there is one, otherwise it starts at 1.
     */
    public final boolean buildHostDevice(final DeviceBean dev, final DeviceGeneralBean extend) {
        trace("Constructing host device \"%s\" (%s) general data ...", dev.getDeviceID(), dev.getDeviceType());

        switch (dev.getDeviceType()) {
            case GATEWAY: {
                final CommonDevice oldDev = getDevice(dev.getDeviceType(), dev.getDeviceID());
                final Gateway gateway;
                if (oldDev == null) {
                    gateway = new Gateway(
                            1,
                            false, dev, extend);
                } else {
                    gateway = new Gateway(
                            oldDev.getStatus(),
                            false, dev, extend);
                }
                DeviceCache.gateways.add(gateway);
                return true;
            }
            case WIFI_LOCK:
            case DOOR_LOCK: {
                // The lookup matches the exact type, so a WIFI_LOCK and a DOOR_LOCK with the same
                // ID never supply each other's status.
                final KdsLock oldDev = getDevice(dev.getDeviceType(), dev.getDeviceID());
                final KdsLock kdsLock;
                switch (dev.getDeviceType()) {
                    // A WIFI_LOCK always starts at status 1, even when an older copy exists.
                    case WIFI_LOCK:
                        kdsLock = new KdsLock(
                                1,
                                false, dev, extend);
                        break;
                    case DOOR_LOCK:
                        if (oldDev == null) {
                            kdsLock = new KdsLock(
                                    1,
                                    false, dev, extend);
                        } else {
                            // A previous copy on channel 2 also restarts the door lock at status
                            // 1; any other channel keeps the old status. For example, an old copy
                            // with status 5 on channel 1 gives a new lock with status 5.
                            if (oldDev.getChannel() == 2) {
                                kdsLock = new KdsLock(
                                        1,
                                        false, dev, extend);
                            } else {
                                kdsLock = new KdsLock(
                                        oldDev.getStatus(),
                                        false, dev, extend);
                            }
                        }
                        break;
                    default: {
                        warn("Unsupported lock type!");
                        return false;
                    }
                }
                DeviceCache.locks.add(kdsLock);
                return true;
            }
            default: {
                error("Unsupported device type!!!");
                return false;
            }
        }
    }


    // Network/Services
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public final DeviceListBean getDeviceList() {
        return SessionState.deviceList;
    }

    @Override
    public final <T extends AbstractDevice> T getDevice(final DeviceType type, final String deviceID) {
        // Null or empty IDs return null before any list is scanned. Otherwise the first session
        // entry matching both type and ID is returned, and types other than the three handled
        // return null.
        if (TextUtils.isEmpty(deviceID)) {
            return null;
        }
        // A null type makes the switch throw NullPointerException, which the catch turns into
        // null. The cast to T is unchecked, so a wrong T only fails at the caller.
        try {
            switch (type) {
                case GATEWAY: {
                    for (Gateway gateway : SessionState.gatewayList) {
                        if (gateway.getType() == type && TextUtils.equals(gateway.getDeviceID(), deviceID)) {
                            return (T) gateway;
                        }
                    }
                    break;
                }
                case WIFI_LOCK:
                case DOOR_LOCK: {
                    for (KdsLock kdsLock : SessionState.kdsLockList) {
                        if (kdsLock.getType() == type && TextUtils.equals(kdsLock.getDeviceID(), deviceID)) {
                            return (T) kdsLock;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return null;

        } catch (final Exception ignored) {
            return null;
        }
    }

    @Override
    public final void refreshDevices(final ResultCallback<Void, CloudError> callback) {
        // A rebuild already in progress is not joined. The new caller is answered with success at
        // once, while the first caller still gets the real outcome.
        if (rebuildCallback != null) {
            error("rebuildCallback is running now!");
            callback.onSucc(null);
            return;
        }
        rebuildCallback = callback;

        // If fetchDeviceList or a later stage throws, the remaining thenAccept and thenRun stages
        // are skipped and whenComplete receives the throwable. onRebuildComplete therefore runs
        // once on both success and failure.
        CompletableFuture
                .supplyAsync(this::fetchDeviceList)
                .thenAccept(this::updateDevices)
                .thenRun(this::fetchAllDetails)
                .whenComplete(this::onRebuildComplete);
    }

    /**
     * <b>WARNING:</b> This method should execute in Background Thread.
     *
     * @return Device list data package from remote server.
     */
    public final DeviceListBean fetchDeviceList() {
        // Any exception while sending or parsing leaves response null and is reported as an
        // illegal format, as is a missing body. A parsed reply with success false carries the
        // server's result code and message. Each throw here fails the refresh chain.
        trace("Fetching device list ...");

        final BaseApiClient client = Services.authEndpoints;
        ResponseBean<DeviceListBean> response;
        try {
            final String url = client.resolveUrl("/v2/device-list");
            final Response httpResponse = new PostRequest<>(url).tag(client).upJson(client.defaultBody()).execute();
            if (httpResponse.body() != null) {
                response = new Gson().fromJson(httpResponse.body().string(), new DeviceListToken().getType());
            } else {
                response = null;
            }
        } catch (final Exception e) {
            response = null;
        }

        if (response == null) {
            throw futureException(AlfredError.RESPONSE_ILLEGAL_FORMAT.toDescription());
        }
        if (!response.isSuccess()) {
            throw futureException(response.getResultCode(), response.message);
        }
        if (response.result == null || response.result.getDevices() == null) {
            throw futureException(AlfredError.RESPONSE_ILLEGAL_FORMAT.toDescription());
        }
        return response.result;
    }

    public final void fetchAllDetails() {
        // Runs both detail fetches in parallel on CompletableFuture's default async pool and
        // blocks until both end. An exception from either makes join throw, which fails the
        // rebuild.
        CompletableFuture.allOf(
                CompletableFuture.runAsync(this::fetchGatewayDetails),
                CompletableFuture.runAsync(this::fetchLockDetails)
        ).join();
    }

    /**
     * <b>WARNING:</b> This method should execute in Background Thread.
     */
    public final void fetchGatewayDetails() {
        // Each gateway in the session list gets flag 1 and one entry in a single batched request.
        // An empty list returns without any request.
        final ArrayList<DeviceDetailRequest> requests = new ArrayList<>();
        for (final Gateway dev : SessionState.gatewayList) {
            requests.add(dev.buildDetailRequest());
            dev.setDetailFlag(1);
        }
        if (requests.size() == 0) {
            return;
        }

        final ResponseBean<DeviceInfosBean> response;
        response = Services.deviceInfoApi.fetchDeviceInfosBlocking(requests);

        // A failed call or an empty info list marks every gateway with flag 3, the value each
        // failure path here uses.
        if (response == null || !response.isSuccess()) {
            error("Gateway fetchDetails failed!!!");
            for (final Gateway gateway : SessionState.gatewayList) {
                gateway.setDetailFlag(3);
            }
            return;
        }
        if (response.result == null || response.result.getInfos() == null
                || response.result.getInfos().size() == 0) {
            error("Gateway fetchDetails with illegal response!!!");
            for (final Gateway gateway : SessionState.gatewayList) {
                gateway.setDetailFlag(3);
            }
            return;
        }

        // Each gateway rescans the whole reply for the first entry with its ID that has details,
        // skipping null entries. If that entry is missing or its base info cannot be read as a
        // Gateway, only that gateway is flagged 3 and the others continue.
        for (final Gateway gateway : SessionState.gatewayList) {
            DeviceDetailsBean detailInfo = null;
            Gateway basicInfo = null;
            for (final DeviceInfoBean info : response.result.getInfos()) {
                if (info == null || info.getDetails() == null) {
                    continue;
                }
                if (TextUtils.equals(gateway.getDeviceID(), info.getDeviceID())) {
                    detailInfo = info.getDetails();
                    basicInfo = detailInfo.getBaseInfo(Gateway.class);
                    break;
                }
            }
            if (detailInfo == null || basicInfo == null) {
                error("Gateway \"%s\" fetch details failed!(details data missing)", gateway.getDeviceID());
                gateway.setDetailFlag(3);
                continue;
            }
            gateway.setDetails(basicInfo, detailInfo);
            trace("Gateway \"%s\" got details!", gateway.getDeviceID());
        }
    }

    /**
     * <b>WARNING:</b> This method should execute in Background Thread.
     */
    public final void fetchLockDetails() {
        // Same pattern as fetchGatewayDetails, but the request goes to the lock service with the
        // body {"devs":[{"deviceid":..., "isshare":...}, ...]} passed through wrapRequest.
        final ArrayList<DeviceDetailRequest> requests = new ArrayList<>();
        for (final KdsLock dev : SessionState.kdsLockList) {
            requests.add(dev.buildDetailRequest());
            dev.setDetailFlag(1);
        }
        if (requests.size() == 0) {
            return;
        }

        final BaseApiClient client = Services.kdsLockApi;
        final JSONObject body = new JSONObject();
        ResponseBean<List<KdsLockBean>> response = null;
        try {
            final JSONArray devs = new JSONArray();
            for (final DeviceDetailRequest request : requests) {
                final JSONObject dev = new JSONObject();
                dev.put("deviceid", request.getDeviceID());
                dev.put("isshare", request.getShare());
                devs.put(dev);
            }
            body.put("devs", devs);
            final String url = client.resolveUrl("/v3/dev/detail");
            // Any exception here, including a missing response body, is swallowed and leaves
            // response null, which the check below turns into flag 3 for every lock.
            final String json = new PostRequest<>(url).upJson(client.wrapRequest(body)).execute().body().string();
            response = new Gson().fromJson(json, new KdsLockListToken().getType());
        } catch (final Exception ignored) {
        }

        if (response == null || !response.isSuccess()) {
            error("KdsLock fetchDetails failed!!!");
            for (final KdsLock lock : SessionState.kdsLockList) {
                lock.setDetailFlag(3);
            }
            return;
        }
        if (response.result == null || response.result.size() == 0) {
            error("KdsLock fetchDetails with illegal response!!!");
            for (final KdsLock lock : SessionState.kdsLockList) {
                lock.setDetailFlag(3);
            }
            return;
        }

        // Each lock takes the first non-null bean with its device ID; a lock without one is
        // flagged 3 on its own.
        for (final KdsLock lock : SessionState.kdsLockList) {
            KdsLockBean details = null;
            for (final KdsLockBean bean : response.result) {
                if (bean == null) {
                    continue;
                }
                if (TextUtils.equals(lock.getDeviceID(), bean.getDeviceID())) {
                    details = bean;
                    break;
                }
            }
            if (details == null) {
                error("%s door lock \"%s\" fetch details failed!(details data missing)",
                        lock.showShared(), lock.getDeviceID());
                lock.setDetailFlag(3);
                continue;
            }

            lock.setDetails(details);
            // setDetails has already run, so a lock flagged 3 here still holds the bean's data.
            // Only locks that pass this check get their ext keys sorted.
            if (lock.getExt() == null || lock.getCapabilities() == null) {
                warn("%s door lock \"%s\" without legal ext data!", lock.showShared(), lock.getDeviceID());
                lock.setDetailFlag(3);
                continue;
            }
            lock.getExt().sortKeys();
            trace("%s door lock %s \"%s\" got details!", lock.showShared(), lock.getModel(), lock.getDeviceID());
        }
    }


    // Notify
    // -----------------------------------------------------------------------------------------------------------------

    public final <T> void onRebuildComplete(final T t, final Throwable throwable) {
        // Empties the staging lists on both outcomes. On success the lock and bridge maps are
        // cleared and refilled with new wrappers for every session lock and gateway before success
        // is posted. On failure the maps keep their old contents and the throwable is converted to
        // a CloudError.
        DeviceCache.gateways.clear();
        DeviceCache.locks.clear();
        if (throwable == null) {
            // The devices handed out (getDevices2) are rebuilt from the new session lists.
            SessionState.lockMap.clear();
            SessionState.bridgeMap.clear();
            for (final KdsLock lock : SessionState.kdsLockList) {
                putLock(new AlfredLock(lock));
            }
            for (final Gateway gateway : SessionState.gatewayList) {
                putBridge(new AlfredBridge(gateway));
            }
            postSuccess();
        } else {
            postFailure(FutureException.getError(throwable));
        }
    }

    public final void postSuccess() {
        // The callback is queued through postTask rather than called here. rebuildCallback stays
        // set until that task runs, so refreshDevices keeps refusing new rebuilds until then.
        postTask(this::notifySuccess);
    }

    private void notifySuccess() {
        // Clearing the field after the call is what lets refreshDevices start the next rebuild;
        // notifyFailure follows the same rule for errors.
        if (rebuildCallback != null) {
            rebuildCallback.onSucc(null);
            rebuildCallback = null;
        }
    }

    public final void postFailure(final CloudError cloudError) {
        postTask(() -> notifyFailure(cloudError));
    }

    private void notifyFailure(CloudError cloudError) {
        if (rebuildCallback != null) {
            rebuildCallback.onFail(cloudError);
            rebuildCallback = null;
        }
    }

    // Classes
    // -----------------------------------------------------------------------------------------------------------------

    public static final class DeviceCache {
        /**
         * Static staging lists shared by every manager instance: buildHostDevice fills them,
         * updateDevices copies them into the session lists, and onRebuildComplete empties them.
         */
        public static ArrayList<Gateway> gateways = new ArrayList<>();
        public static ArrayList<KdsLock> locks = new ArrayList<>();
    }

}
