/*
 * Reports an aborted update to the caller. When run, it follows the updater's listener to its
 * lifecycle callback and calls onFailure, doing nothing if the listener or the callback is null.
 */
package com.elrifen.library.oad;

import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.callback.Callbacks;
import com.elrifen.library.lock.Completable;
import com.elrifen.library.lock.FirmwareUpdateTask;

public final class UpdateInterruptTask implements Runnable {
    public final OadUpdater updater;
    public final String reason;

    public UpdateInterruptTask(OadUpdater updater, String reason) {
        this.updater = updater;
        this.reason = reason;
    }

    @Override
    public void run() {
        Completable.Observer listener = updater.listener;
        if (listener != null) {
            KdsLockBean lock = updater.lock;
            // The cast throws ClassCastException if the listener is some other
            // Completable.Observer.
            Callbacks.LifecycleListener callback = ((FirmwareUpdateTask) listener).listener;
            if (callback != null) {
                lock.getDeviceID();
                callback.onFailure();
            }
        }
    }
}
