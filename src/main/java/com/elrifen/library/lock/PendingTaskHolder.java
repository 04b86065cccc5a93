/*
 * Holds at most one pending task together with its result value and callback. start() sets it and
 * execute() runs it. finish() or fail() then posts the matching success or failure task with a
 * delay of 250 and clears it.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.model.AlfredError;

public abstract class PendingTaskHolder extends TaskBase {

	public PendingTask pending;

	/**
	 * Posts the given task with the same delay, but only while a task is pending; otherwise the
	 * task is dropped.
	 */
	public final void scheduleTask(VarargsTask<?> task) {
		if (pending != null) {
			ResultCallbackTask _task = (ResultCallbackTask) pending;
			postTask(250L, task);
		}
	}

	@SafeVarargs
	public final <P, T> void start(VarargsTask<P> task, T value,
			AlfredCallback<T, AlfredError> callback, P... params) {
		// With no extra params, the task keeps whatever params it already had.
		if (params.length > 0)
			task.params = params;
		// Any earlier pending task is replaced here without being finished or failed.
		pending = new ResultCallbackTask<>(task, value, callback);
	}

	public final void fail(AlfredError error) {
		if (pending != null) {
			ResultCallbackTask task = (ResultCallbackTask) pending;
			VarargsTask exceptionTask = task.failureTask;
			// The failure task receives the error as its single parameter.
			exceptionTask.params = new AlfredError[] { error };
			postTask(250L, exceptionTask);
			// Clearing pending makes a later finish() or fail() a no-op, so each started task
			// reports once.
			pending = null;
		}
	}

	public final Object getResult() {
		if (pending != null) {
			ResultCallbackTask result = (ResultCallbackTask) pending;
			return result.value;
		}
		return null;
	}

	/**
	 * Runs the pending task and keeps the reference, so finish or fail still apply.
	 */
	public final void execute() {
		if (pending != null) {
			pending.start();
		}
	}

	public final void finish() {
		if (pending != null) {
			ResultCallbackTask task = (ResultCallbackTask) pending;
			postTask(250L, task.successTask);
			pending = null;
		}
	}
	
}
