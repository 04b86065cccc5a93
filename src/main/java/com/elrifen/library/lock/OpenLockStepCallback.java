/*
 * Routes the outcome of an open-lock request into the manager's pending task. A failure logs the
 * error description and fails that task; a success finishes it.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class OpenLockStepCallback implements AlfredCallback<byte[], AlfredError> {

	public final KdsLockManager.OpenLockTask task;

	public OpenLockStepCallback(KdsLockManager.OpenLockTask task) {
		this.task = task;
	}

	@Override
	public void onFail(AlfredError error) {
		task.manager.error("doOpenlock failed!(%s)", error.toDescription());
		task.manager.fail(error);
	}

	@Override
	public void onSucc(byte[] t) {
		// The reply bytes are ignored, so any successful reply completes the task.
		task.manager.finish();
	}
	
}
