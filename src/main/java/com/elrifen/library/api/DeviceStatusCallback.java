/*
 * Passes the parsed HttpResult for a device-status response unchanged to an ApiCallback: successes
 * go to onSuccess, failures to onError. With a null callback both handlers do nothing, so the
 * response is dropped.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.core.net.model.DeviceStatusResponse;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;

public final class DeviceStatusCallback extends JsonCallback<ResponseBean<DeviceStatusResponse>> {

  public final ApiCallback callback;

  public DeviceStatusCallback(ApiCallback callback) {
    this.callback = callback;
  }


  @Override
  public void onSuccess(HttpResult<ResponseBean<DeviceStatusResponse>> response) {
    if (callback != null) {
      callback.onSuccess(response);
    }
  }

  @Override
  public void onError(HttpResult<ResponseBean<DeviceStatusResponse>> response) {
    if (callback != null) {
      callback.onError(response);
    }
  }
}
