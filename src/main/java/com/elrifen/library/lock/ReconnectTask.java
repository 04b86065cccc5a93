/*
 * Restarts the key sync target's controller with its task, a null second argument and its
 * callback, then runs execute.
 */
package com.elrifen.library.lock;

public final class ReconnectTask implements Runnable {
    public final KdsLockController.KeySyncTask target;

    public ReconnectTask(KdsLockController.KeySyncTask target) {
        this.target = target;
    }

    @Override
    public final void run() {
        target.controller.start(target.task, null, target.callback);
        target.controller.execute();
    }
}
