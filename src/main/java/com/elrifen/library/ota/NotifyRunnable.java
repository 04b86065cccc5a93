package com.elrifen.library.ota;

import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.business.smartlock.cypress.CypressOtaUpdater;
import com.elrifen.library.callback.Callbacks;
import com.elrifen.library.lock.Completable;
import com.elrifen.library.lock.FirmwareUpdateTask;

public final class NotifyRunnable implements Runnable {
    public final CypressOtaUpdater owner;

    public NotifyRunnable(CypressOtaUpdater owner) {
        this.owner = owner;
    }

    /**
     * Does nothing unless both the updater's listener and its UpdateListener are set. The listener
     * must be a FirmwareUpdateTask, or the cast throws.
     */
    @Override public final void run() {
        CypressOtaUpdater updater = owner;
        Completable.Observer listener = updater.callback;
        if (listener != null) {
            KdsLockBean lock = updater.lock;
            Callbacks.LifecycleListener updateListener = ((FirmwareUpdateTask) listener).listener;
            if (updateListener != null) {
                lock.getDeviceID();
                updateListener.onSuccess();
            }
        }
    }
}
