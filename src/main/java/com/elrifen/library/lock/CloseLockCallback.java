/*
 * Routes the outcome of a close-lock request into the controller's pending task. A failure logs
 * the error description and fails that task; a success finishes it.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class CloseLockCallback implements AlfredCallback<byte[], AlfredError> {

	public final KdsLockController.OperateLockTask task;

	public CloseLockCallback(KdsLockController.OperateLockTask task_) {
		this.task = task_;
	}

	@Override
	public void onFail(AlfredError error) {
		task.controller.error("doCloselock failed!(%s)", error.toDescription());
		task.controller.fail(error);
	}

	@Override
	public void onSucc(byte[] t) {
		// The reply bytes are ignored, so any successful reply completes the task.
		task.controller.finish();
	}
	
}
