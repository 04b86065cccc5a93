package com.elrifen.library.business.model;

import android.text.TextUtils;

import com.elrifen.library.callback2.ResultCallback;
import com.elrifen.library.core.model.DeviceBean;
import com.elrifen.library.core.model.DeviceGeneralBean;
import com.elrifen.library.core.net.model.DeviceInfoBean;
import com.elrifen.library.core.net.model.DeviceInfosBean;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.Services;
import com.elrifen.library.session.SessionState;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

/**
 * A bridge (gateway) of the signed-in account.
 */
public class Gateway extends CommonDevice<Gateway> {

    /** The capability set of the last details. */
    public JsonObject capability;

    public Gateway() {
        super();
    }

    public Gateway(int onlineStatus, boolean shared, DeviceBean deviceBean, DeviceGeneralBean deviceGeneralBean) {
        super(onlineStatus, shared, deviceBean, deviceGeneralBean);
    }

    /**
     * The device ids the account's device list pairs to this gateway.
     */
    public List<String> getSlavesID() {
        return SessionState.deviceList.getSlaves(getDeviceID());
    }

    /**
     * Whether the gateway takes its time zones from the cloud's list: its capability "cloudtz" is
     * enabled.
     */
    public boolean isSupportCloudTimeZone() {
        return capability != null && capability.has("cloudtz")
                && new Gson().fromJson(capability.get("cloudtz"), Capability.class).isSupport();
    }

    @Override
    public void setDetails(Gateway device, DeviceDetailsBean details) {
        super.setDetails(device, details);
        capability = details.getCapability();
    }

    @Override
    public void fetchDetails() {
        fetchDetails(null);
    }

    /**
     * Asks the gateway server for this gateway's details (/v1/fetch-infos) and applies them; the
     * callback only hears that they arrived.
     */
    @Override
    public void fetchDetails(final ResultCallback<Gateway, CloudError> callback) {
        setDetailFlag(DETAIL_FETCHING);
        Services.deviceInfoApi.requestDeviceInfos(Collections.singletonList(buildDetailRequest()), new ApiCallback<DeviceInfosBean>() {
            @Override
            public void onSucc(DeviceInfosBean result) {
                for (DeviceInfoBean info : result.getInfos()) {
                    if (info != null && info.getDetails() != null && TextUtils.equals(getDeviceID(), info.getDeviceID())) {
                        setDetails(info.getDetails().getBaseInfo(Gateway.class), info.getDetails());
                        if (callback != null) callback.onSucc(null);
                        return;
                    }
                }
                onFail(new CloudError());
            }

            @Override
            public void onFail(CloudError error) {
                setDetailFlag(DETAIL_ABNORMAL);
                if (callback != null) callback.onFail(error);
            }
        });
    }
}
