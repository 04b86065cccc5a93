package com.elrifen.library.lock;

/**
 * Runs key sync with the target's code type, then finishes the controller.
 */
public final class ReconnectTask implements Runnable {
    public final KeySyncTask target;

    public ReconnectTask(KeySyncTask target) {
        this.target = target;
    }

    @Override
    public final void run() {
        target.controller.syncKeysThen(target.codeType, null, target.callback);
        target.controller.finish();
    }
}
