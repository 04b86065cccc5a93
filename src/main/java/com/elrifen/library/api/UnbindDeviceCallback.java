/*
 * Adapts DeviceDeleter's AlfredCallback result for DeviceCloudService.unbindDevice: success
 * becomes onSuccess(null), failure becomes onError with the CloudError's code and message, and a
 * null listener ignores both.
 */
package com.elrifen.library.api;

import com.elrifen.library.INetCallback;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.CloudError;

public final class UnbindDeviceCallback implements AlfredCallback<Void, CloudError> {
  public final INetCallback listener;

  public UnbindDeviceCallback(INetCallback listener) {
    this.listener = listener;
  }

  @Override
  public void onSucc(Void param) {
    if (listener != null) {
      listener.onSuccess(null);
    }
  }

  @Override
  public void onFail(CloudError error) {
    if (listener != null) {
      listener.onError(error.getCode(), error.getMsg());
    }
  }
}
