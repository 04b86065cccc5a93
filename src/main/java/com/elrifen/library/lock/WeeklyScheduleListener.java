/*
 * Forwards a command result to the wrapped callback, whether it is reply bytes or an error, and
 * afterwards always makes the manager send its reset commands.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class WeeklyScheduleListener implements ResultListener {

	public final AlfredCallback callback;
	public final BleConnectionManager owner;

	public WeeklyScheduleListener(BleConnectionManager owner, AlfredCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void onSuccess(byte command, byte[] bytes) {
		// The command byte is not used; only the payload reaches the callback, and the callback
		// runs before the reset.
		if (callback != null)
			callback.onSucc(bytes);
		owner.sendResetCommands();
	}

	@Override
	public void onError(byte command, AlfredError error) {
		if (callback != null)
			callback.onFail(error);
		owner.sendResetCommands();
	}
}
