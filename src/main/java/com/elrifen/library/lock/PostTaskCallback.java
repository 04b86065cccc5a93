package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.callback2.TaskBase;

/**
 * On success the reply bytes are ignored and owner.owner.addKeyTask is posted with tasks. Any
 * failure ends the owner's task with the error.
 */
public final class PostTaskCallback implements AlfredCallback {
    public final KdsLockManager.TaskStep owner;
    public final String[] tasks;

    public PostTaskCallback(KdsLockManager.TaskStep owner, String[] tasks) {
        this.owner = owner;
        this.tasks = tasks;
    }

    @Override
    public final void onFail(Object o) {
        AlfredError error = (AlfredError) o;
        owner.owner.fail(error);
    }

    @Override
    public final void onSucc(Object o) {
        byte[] value = (byte[])o;
        TaskBase.postTask(owner.owner.addKeyTask, tasks);
    }
}
