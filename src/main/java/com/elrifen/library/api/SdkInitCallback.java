/*
 * Adapts the SDK init result to an AlfredCallback. A failure passes its CloudError on, and a
 * success first points Services.timeZoneApi at the SDC URL from the response and then reports that
 * response.
 */
package com.elrifen.library.api;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.Services;
import com.elrifen.library.core.net.model.SdkInitResponseBean;
import com.elrifen.library.model.CloudError;

public final class SdkInitCallback extends ApiCallback {
    public final AlfredCallback callback;

    public SdkInitCallback(AlfredCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onFail(Object obj) {
        // The cast runs before the null check, so obj must be a CloudError or null even when no
        // callback is set.
        CloudError err = (CloudError) obj;
        if (callback != null) {
            callback.onFail(err);
        }
    }

    @Override
    public final void onSucc(Object obj) {
        SdkInitResponseBean initResp = (SdkInitResponseBean) obj;
        // Sets the deviceInfo base URL before success is reported, so Services.timeZoneApi must
        // already be set by SdkInitializer.initialize.
        Services.timeZoneApi.setBaseUrl(initResp.getSdcURL());
        if (callback != null) {
            callback.onSucc(initResp);
        }
    }
}
