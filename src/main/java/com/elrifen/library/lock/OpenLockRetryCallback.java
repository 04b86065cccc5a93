/*
 * Routes the outcome of an open-lock request made by an open-with-code task into the controller's
 * pending task. A failure logs the error and fails that task; a success finishes it.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class OpenLockRetryCallback implements AlfredCallback<byte[], AlfredError> {

	public final KdsLockController.OpenWithCodeTask task;

	public OpenLockRetryCallback(KdsLockController.OpenWithCodeTask task) {
		this.task = task;
	}

	@Override
	public void onFail(AlfredError error) {
		task.controller.error("doOpenlock failed!(%s)", error.toDescription());
		task.controller.fail(error);
	}

	@Override
	public void onSucc(byte[] t) {
		// The reply bytes are ignored, so any successful reply completes the task.
		task.controller.finish();
	}

	
}
