/*
 * Forwards the parsed HttpResult of a JsonObject response to the given ApiCallback as it is,
 * success to onSuccess and failure to onError. With a null callback the result is dropped without
 * error.
 */
package com.elrifen.library.api;

import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model2.HttpResult;
import com.google.gson.JsonObject;

public final class GatewayRemoveResponseCallback extends JsonCallback<ResponseBean<JsonObject>> {

  public final ApiCallback callback;

  public GatewayRemoveResponseCallback(ApiCallback callback) {
    this.callback = callback;
  }


  @Override
  public void onSuccess(HttpResult<ResponseBean<JsonObject>> response) {
    if (callback != null) {
      callback.onSuccess(response);
    }
  }

  @Override
  public void onError(HttpResult<ResponseBean<JsonObject>> response) {
    if (callback != null) {
      callback.onError(response);
    }
  }
}
