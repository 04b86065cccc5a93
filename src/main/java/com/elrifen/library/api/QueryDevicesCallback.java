/*
 * Completes DeviceCloudService.queryDevices: once the repository refresh succeeds it reads the
 * device list through getDevices2 and passes it to the listener, and on failure it passes the
 * CloudError's code and message. A null listener ignores both.
 */
package com.elrifen.library.api;

import com.elrifen.library.INetCallback;
import com.elrifen.library.callback2.ResultCallback;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.model.CloudError;

public final class QueryDevicesCallback implements ResultCallback<Void, CloudError> {
  public final INetCallback listener;

  public QueryDevicesCallback(INetCallback listener) {
    this.listener = listener;
  }

  @Override
  public void onSucc(Void param) {
    if (listener != null) {
      listener.onSuccess(DeviceRepositoryProxy.getInstance().repository.getDevices2());
    }
  }

  @Override
  public void onFail(CloudError error) {
    if (listener != null) {
      listener.onError(error.getCode(), error.getMsg());
    }
  }
}
