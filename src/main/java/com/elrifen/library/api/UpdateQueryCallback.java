/*
 * Last step of the firmware update check, wrapped by ForwardingUpdateQueryCallback in
 * checkDeviceSoftwareUpdate. It passes the UpdateQueryResultBean to the INetCallback, or a
 * CloudError's code and message to onError. A null listener ignores both.
 */
package com.elrifen.library.api;

import com.elrifen.library.INetCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.core.model.UpdateQueryResultBean;
import com.elrifen.library.model.CloudError;

public final class UpdateQueryCallback extends ApiCallback<UpdateQueryResultBean> {
  public final INetCallback listener;

  public UpdateQueryCallback(INetCallback listener) {
    super();

    this.listener = listener;
  }

  @Override
  public void onSucc(UpdateQueryResultBean queryResultBean) {
    if (listener != null) {
      listener.onSuccess(queryResultBean);
    }
  }

  @Override
  public void onFail(CloudError error) {
    if (listener != null) {
      listener.onError(error.getCode(), error.getMsg());
    }
  }
}
