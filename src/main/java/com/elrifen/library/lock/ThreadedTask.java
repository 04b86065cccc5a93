/*
 * Runs the wrapped task on a fresh Thread instead of the caller's thread. Each start() creates a
 * new thread, while the result and callback handling come from ResultCallbackTask.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.model.AlfredError;

public final class ThreadedTask<T> extends ResultCallbackTask<T> {

    public ThreadedTask(VarargsTask<?> task, AlfredCallback<T, AlfredError> callback) {
        super(task, callback);
    }

    public ThreadedTask(VarargsTask<?> task, T result, AlfredCallback<T, AlfredError> callback) {
        super(task, result, callback);
    }

    // runs the task on a new thread
    @Override
    public void start() {
        new Thread(task).start();
    }
}
