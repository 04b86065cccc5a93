/*
 * Request callback bound to a connection manager that reports only failures, passing the error on
 * to a wrapped callback when one is given.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class ErrorForwardingTask extends BaseLockDevice.RequestCallback {

	public final AlfredCallback callback;

	public ErrorForwardingTask(BleConnectionManager owner, AlfredCallback callback) {
		// The qualified super call makes the manager the enclosing instance of the inner
		// RequestCallback superclass.
		owner.super();
		this.callback = callback;
	}

	/**
	 * Success is not forwarded, so the wrapped callback never receives onSucc from here.
	 */
	@Override
	public void handleSuccess() {

	}

	@Override
	public void handleFailure(AlfredError error) {
		if (callback != null)
			callback.onFail(error);
	}
}
