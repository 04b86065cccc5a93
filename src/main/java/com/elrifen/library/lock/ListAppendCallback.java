/*
 * Appends the lock records fetched for the manager's pending task to the list held as that task's
 * result, then finishes the task. A fetch error fails the task instead.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockRecord;

import java.util.ArrayList;
import java.util.List;

public final class ListAppendCallback implements AlfredCallback<List<AlfredLockRecord>, AlfredError> {

	public final KdsLockManager.ListAppendTask task;

	public ListAppendCallback(KdsLockManager.ListAppendTask task) {
		this.task = task;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSucc(List<AlfredLockRecord> t) {
		// The result is the value passed to start(), and only an ArrayList can take the records.
		// Anything else, including null when nothing is pending, leads to INTERNAL_ERROR.
		if (task.manager.getResult() instanceof ArrayList<?>) {
			((List<Object>) task.manager.getResult()).addAll(t);
			task.manager.finish();
		} else {
			task.manager.error("WTF?!");
			task.manager.fail(AlfredError.INTERNAL_ERROR);
		}
	}

	@Override
	public void onFail(AlfredError error) {
		task.manager.fail(error);
	}
}
