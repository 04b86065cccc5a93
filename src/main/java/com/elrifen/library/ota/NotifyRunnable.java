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
     * must be a Completable, or the cast throws.
     */
    @Override public final void run() {
        CypressOtaUpdater updater = owner;
        FirmwareUpdateTask.Listener listener = updater.callback;
        if (listener != null) {
            KdsLockBean lock = updater.lock;
            Callbacks.UpdateListener updateListener = ((Completable) listener).callback;
            if (updateListener != null) {
                lock.getDeviceID();
                updateListener.onNotify();
            }
        }
    }
}
