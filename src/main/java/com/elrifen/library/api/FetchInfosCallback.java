/*
 * Hands the parsed device-info HttpResult unchanged to the ApiCallback given by
 * DeviceInfoApi.requestDeviceInfos. Unlike the other forwarding callbacks it has no null check, so
 * the listener must not be null.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.core.net.model.DeviceInfosBean;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;

public final class FetchInfosCallback extends JsonCallback<ResponseBean<DeviceInfosBean>> {

  public final ApiCallback listener;

  public FetchInfosCallback(ApiCallback listener) {
    this.listener = listener;
  }

  @Override
  public void onSuccess(HttpResult<ResponseBean<DeviceInfosBean>> response) {
    listener.onSuccess(response);
  }

  @Override
  public void onError(HttpResult<ResponseBean<DeviceInfosBean>> response) {
    listener.onError(response);
  }
}
