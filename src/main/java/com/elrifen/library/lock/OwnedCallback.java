/*
 * On failure, forwards the error to the wrapped callback if there is one, then makes the manager
 * send its reset commands.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class OwnedCallback implements AlfredCallback<byte[], AlfredError> {

	public final AlfredCallback callback;
	public final BleConnectionManager owner;

	public OwnedCallback(BleConnectionManager owner, AlfredCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void onFail(AlfredError error) {
		if (callback != null)
			callback.onFail(error);
		owner.sendResetCommands();
	}

	/**
	 * Success does nothing: the reply is dropped, the wrapped callback is not told, and no reset
	 * is sent.
	 */
	@Override
	public void onSucc(byte[] t) {
	}
}
