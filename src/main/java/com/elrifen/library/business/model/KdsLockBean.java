/*
 * Holds a door lock's lock-server fields, which Gson fills through the SerializedName keys.
 * fetchDetails sets the fetching flag and posts this lock's id and share state to /v3/dev/detail.
 * BaseInfoObserver hands the returned list to an ApiCallback. The entry with this lock's device id
 * is copied in by setDetails. If the call fails or no entry matches, the detail flag is set to
 * abnormal.
 */
package com.elrifen.library.business.model;

import android.text.TextUtils;

import com.elrifen.library.api.BaseInfoObserver;
import com.elrifen.library.callback2.ResultCallback;
import com.elrifen.library.core.model.DeviceBean;
import com.elrifen.library.core.model.DeviceGeneralBean;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;
import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * A door lock as the lock server describes it (/v3/dev/detail, /v3/dev/baseinfo).
 */
public class KdsLockBean extends CommonDevice<KdsLockBean> {
    @SerializedName("did")
    public String did;
    @SerializedName("mac")
    public String mac;
    @SerializedName("ext")
    public ExtKdsLock ext;
    @SerializedName("capability")
    public LockCapabilities capabilities;

    public KdsLockBean() {
        super();
    }

    public KdsLockBean(int onlineStatus, boolean shared, DeviceBean deviceBean, DeviceGeneralBean deviceGeneralBean) {
        super(onlineStatus, shared, deviceBean, deviceGeneralBean);
        // This reads the MAC from deviceBean, so this constructor needs a non-null deviceBean.
        mac = deviceBean.getMac();
    }

    public String getDid() {
        return did;
    }

    public String getMac() {
        return mac;
    }

    public ExtKdsLock getExt() {
        return ext;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public void setDetails(KdsLockBean details) {
        super.setDetails(details);
        did = details.did;
        // An empty or null MAC in the details keeps the current one, such as the one from the
        // device list. did, ext and capabilities are replaced even when they are null.
        if (!TextUtils.isEmpty(details.mac)) {
            mac = details.mac;
        }
        // ext and capabilities are assigned by reference, so this lock and details share the same
        // objects afterwards.
        ext = details.ext;
        capabilities = details.capabilities;
    }

    @Override
    public void fetchDetails() {
        fetchDetails(null);
    }

    /**
     * Asks the lock server for this lock's details and applies them; the callback only hears that
     * they arrived.
     */
    @Override
    public void fetchDetails(final ResultCallback<KdsLockBean, CloudError> callback) {
        setDetailFlag(DETAIL_FETCHING);
        final BaseApiClient client = Services.kdsLockApi;
        final JSONObject body = new JSONObject();
        try {
            // The body is {"devs":[{"deviceid":<id>,"isshare":1}]} for a shared lock; an owned
            // lock sends 0 for isshare.
            body.put("devs", new JSONArray().put(new JSONObject().put("deviceid", getDeviceID()).put("isshare", isShared() ? 1 : 0)));
        } catch (Exception ignored) {
        }
        new PostRequest<ResponseBean<List<KdsLockBean>>>(client.resolveUrl("/v3/dev/detail"))
                .tag(client).upJson(client.wrapRequest(body))
                .execute(new BaseInfoObserver(new ApiCallback<List<KdsLockBean>>() {
                    @Override
                    public void onSucc(List<KdsLockBean> result) {
                        // Null entries are skipped, and only the first entry whose device id
                        // matches is applied.
                        for (KdsLockBean bean : result) {
                            if (bean != null && TextUtils.equals(getDeviceID(), bean.getDeviceID())) {
                                setDetails(bean);
                                // The callback gets null, not the bean, so listeners read the new
                                // details from this object.
                                if (callback != null) callback.onSucc(null);
                                return;
                            }
                        }
                        // An empty list, or one without this lock, goes through onFail, which
                        // marks the details abnormal.
                        onFail(new CloudError());
                    }

                    @Override
                    public void onFail(CloudError error) {
                        setDetailFlag(DETAIL_ABNORMAL);
                        if (callback != null) callback.onFail(error);
                    }
                }));
    }

    /**
     * The lock's capability set (JSON "capability").
     */
    public static class LockCapabilities extends Capabilities {
    }
}
