/*
 * Ends the controller's pending lock-time task. A failure logs the error description and fails the
 * task; a success logs a trace and finishes it, ignoring the reply bytes.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class SetTimeCallback implements AlfredCallback<byte[], AlfredError> {

	public final KdsLockController.SyncLockTimeTask task;

	public SetTimeCallback(KdsLockController.SyncLockTimeTask task) {
		this.task = task;
	}

	@Override
	public void onFail(AlfredError error) {
		task.controller.error("doSetTime failed!(%s)", error.toDescription());
		task.controller.fail(error);
	}

	@Override
	public void onSucc(byte[] t) {
		task.controller.trace("doSetTime success");
		task.controller.finish();
	}
}
