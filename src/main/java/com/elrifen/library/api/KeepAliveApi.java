/*
 * Posts a keepalive report to /v1/keepalive carrying the account's security ID, the phone's brand,
 * model and OS release, the library version and the caller's device fields. The response goes to
 * KeepAliveCallback, so callers get no result.
 */
package com.elrifen.library.api;

import android.os.Build;

import com.elrifen.library.R;
import com.elrifen.library.account.AccountStorage;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.session.LibraryController;
import com.elrifen.library.util.CommonUtils;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeepAliveApi extends BaseApiClient {

    public static String baseUrl;
    public static KeepAliveApi instance;

    public static synchronized KeepAliveApi getInstance() {
        if (instance == null) {
            instance = new KeepAliveApi();
        }
        return instance;
    }

    @Override
    public final String getBaseUrl() {
        return baseUrl;
    }

    public final void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * A null argument leaves its key out of the body, since JSONObject.put with a null value
     * removes the key rather than storing it.
     */
    public final void sendKeepalive(String deviceId, String deviceType, String mode, String info) {
        JSONObject json = new JSONObject();
        try {
            AccountStorage account = LibraryController.getInstance().accountManager;
            // Called before accountInfo is read on the next line, so that read sees whatever
            // loadAccount stored.
            account.loadAccount();
            json.put("account",account.accountInfo.getSecurityID());
            json.put("devbrand", Build.BRAND);
            json.put("devmodel", Build.MODEL);
            // devtype is always the literal Android, while devicetype below is the caller's
            // deviceType.
            json.put("devtype", "Android");
            json.put("system", Build.VERSION.RELEASE);
            String version = CommonUtils.getResourceString(R.string.alfred_lib_version);
            json.put("version", version);
            json.put("deviceid", deviceId);
            json.put("devicetype", deviceType);
            json.put("mode", mode);
            json.put("info", info);
        } catch (JSONException e) {
        }
        String url = resolveUrl("/v1/keepalive");
        new PostRequest<ResponseBean<JsonObject>>(url)
                .tag(this)
                .upJson(wrapRequest(json))
                .execute(new KeepAliveCallback());
    }

}
