/*
 * Appends the lock records fetched for the controller's pending task to the list held as that
 * task's result, then finishes the task. A fetch error fails the task instead.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockRecord;

import java.util.ArrayList;
import java.util.List;

public final class DeviceListCallback implements AlfredCallback<List<AlfredLockRecord>, AlfredError> {

	public final KdsLockController.SyncSpecialLockTask task;

	public DeviceListCallback(KdsLockController.SyncSpecialLockTask task) {
		this.task = task;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSucc(List<AlfredLockRecord> t) {
		// The result is the value passed to start(), and only an ArrayList can take the records.
		// Any other value goes to the INTERNAL_ERROR branch, as does null when nothing is pending;
		// in that case fail() does nothing.
		if (task.controller.getResult() instanceof ArrayList<?>) {
			((List<Object>) task.controller.getResult()).addAll(t);
			task.controller.finish();
		} else {
			task.controller.error("WTF?!");
			task.controller.fail(AlfredError.INTERNAL_ERROR);
		}
	}

	@Override
	public void onFail(AlfredError error) {
		task.controller.fail(error);
	}

}
