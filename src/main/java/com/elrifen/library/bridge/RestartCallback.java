/*
 * Turns the restart API response into INetCallback calls. A failure's CloudError becomes onError
 * with its code and message, a success becomes onSuccess(null), and a null callback drops either
 * outcome.
 */
package com.elrifen.library.bridge;

import com.elrifen.library.INetCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.model.CloudError;

public final class RestartCallback extends ApiCallback {
    public final INetCallback callback;

    public RestartCallback(INetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFail(Object msg) {
        // The failure payload is cast to CloudError, so the API layer must deliver failures in
        // that form.
        CloudError error = (CloudError) msg;
        if (callback != null) {
            callback.onError(error.getCode(), error.getMsg());
        }
    }

    @Override
    public void onSucc(Object jsonObject) {
        if (callback != null) {
            callback.onSuccess(null);
        }
    }
}
