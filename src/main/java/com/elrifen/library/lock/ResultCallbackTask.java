/*
 * Wraps a task together with a callback and an optional fallback value, and offers two ready-made
 * tasks that report the outcome. successTask calls onSucc with its first parameter or the stored
 * value, and failureTask calls onFail with its first parameter. Calling start posts the wrapped
 * task.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.model.AlfredError;

public class ResultCallbackTask<T> extends TaskBase implements PendingTask<T> {
    public final T value;
    public final VarargsTask<?> task;
    public final AlfredCallback<T, AlfredError> callback;

    public final SuccessTask successTask = new SuccessTask(this);
    /**
     * Expects at least one AlfredError parameter. It clears params after reporting, so a later run
     * does not reuse the old error.
     */
    public final VarargsTask<AlfredError> failureTask = new VarargsTask<AlfredError>() {
        @Override
        public void execute(AlfredError... params) {
            if (callback != null) {
                callback.onFail((AlfredError) params[0]);
            }
            this.params = null;
        }
    };

    public ResultCallbackTask(
            final VarargsTask<?> task,
            final AlfredCallback<T, AlfredError> callback
    ) {
        this.task = task;
        // Without a value, a successTask run with no parameters reports null to onSucc.
        this.value = null;
        this.callback = callback;
    }

    public ResultCallbackTask(
            final VarargsTask<?> task,
            final T value,
            final AlfredCallback<T, AlfredError> callback
    ) {
        this.task = task;
        this.value = value;
        this.callback = callback;
    }

    @Override
    public void start() {
        // Posts the wrapped task after a 250 delay.
        postTask(250, task);
    }
}
