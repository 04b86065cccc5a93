/*
 * Ends the controller's pending set-language task. A failure logs the error description and fails
 * the task; a success logs a trace and finishes it, ignoring the reply bytes.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class SetLanguageCallback implements AlfredCallback<byte[], AlfredError> {

	public final KdsLockController.SetLanguageTask task;

	public SetLanguageCallback(KdsLockController.SetLanguageTask task) {
		this.task = task;
	}

	@Override
	public void onFail(AlfredError error) {
		task.controller.error("doSetLanguage failed!(%s)", error.toDescription());
		task.controller.fail(error);
	}

	@Override
	public void onSucc(byte[] t) {
		task.controller.trace("doSetLanguage success");
		task.controller.finish();
	}
}
