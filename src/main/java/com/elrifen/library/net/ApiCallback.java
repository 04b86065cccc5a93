package com.elrifen.library.net;

import com.elrifen.library.callback2.ResultCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.callback3.JsonCallback;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model2.HttpResult;

/**
 * Cloud API response result callback. After the API request is executed, the results can be
 * obtained by the specific listener.
 *
 */
public abstract class ApiCallback<T> extends JsonCallback<ResponseBean<T>> implements
    ResultCallback<T, CloudError> {

  private Object tag;

  /**
   * The http request failed; the error is reported through onFail.
   *
   * @param httpResult The http result
   */
  @Override
  public void onError(HttpResult<ResponseBean<T>> httpResult) {
    super.onError(httpResult);
    tag = null;
    try {
      // The request tag is read best-effort; it stays null when the response or request is
      // missing.
      tag = httpResult.response.request().tag();
    } catch (Exception ignored) {
    } finally {
      try {
        // A default CloudError is reported instead if building this one throws, e.g. when
        // httpResult.error is null.
        onFail(new CloudError(-1, httpResult.error.getMessage()));
      } catch (Exception ignored) {
        onFail(new CloudError());
      }
    }
  }

  /**
   * The http request has been responded.
   *
   * @param httpResult The http result
   */
  @Override
  public void onSuccess(HttpResult<ResponseBean<T>> httpResult) {
    ResponseBean<T> responseBean = httpResult.data;
    tag = null;
    try {
      tag = httpResult.response.request().tag();
    } catch (Exception ignored) {
    } finally {
      try {
        // A null responseBean, or an exception thrown by onSucc or onFail, is reported through
        // onFail as a default CloudError.
        if (responseBean.isSuccess()) {
          onSucc(responseBean.result);
        } else {
          onFail(new CloudError(responseBean.getResultCode(), responseBean.message));
        }
      } catch (Exception ignored) {
        onFail(new CloudError());
      }
    }
  }

  public Object getTag() {
    return tag;
  }
}
