/*
 * Runs a firmware update for a lock by handing the download URL and checksum to a
 * platform-specific updater and relaying connection events to it. Cypress locks get a
 * CypressOtaUpdater and every other platform an OadUpdater, each given this object as its
 * callback. Connecting in either mode calls complete on the updater. Errors and disconnects are
 * posted as a task that reports failure to the lifecycle listener.
 */
package com.elrifen.library.lock;

import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.smartlock.cypress.CypressOtaUpdater;
import com.elrifen.library.callback.Callbacks;
import com.elrifen.library.callback2.StepProcessor;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.core.model.DevicePlatform;
import com.elrifen.library.core.model.UpdateQueryResultBean;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.oad.OadUpdater;

public final class FirmwareUpdateTask extends KdsLockSessionBase implements Callbacks, Completable.Observer {
    public final StepProcessor updater;
    public final Callbacks.LifecycleListener listener;

    public FirmwareUpdateTask(
            final KdsLock kdsLock,
            final UpdateQueryResultBean model,
            final Callbacks.LifecycleListener listener
    ) {
        super(kdsLock, null, null);
        this.listener = listener;

        // Only the Cypress platform is singled out; any other value selects the OAD updater.
        final DevicePlatform platform = kdsLock.getExt().getPlatform();
        if (platform == DevicePlatform.Cypress) {
            updater = new CypressOtaUpdater(kdsLock, model.getFwURL(), model.getMd5(), this);

        } else {
            updater = new OadUpdater(kdsLock, model.getFwURL(), model.getMd5(), this);
        }
    }

    /**
     * The listener is only told onFailure, and nothing happens when there is no listener.
     */
    private void notifyUpdateFailed(final String error) {
        if (listener != null) {
            listener.onFailure();
        }
    }

    @Override
    public final void onError(final AlfredError error) {
        reportError(error.toDescription());
    }

    /**
     * The updater must also implement Completable, otherwise this cast throws ClassCastException
     * when the connection comes up.
     */
    @Override
    public final void onConnect(final LockDevice lock) {
        ((Completable) updater).complete();
    }

    public final void reportError(final String error) {
        // Posting defers the listener call to TaskBase rather than running it inside the callback
        // that reported the error.
        TaskBase.postTask(() -> notifyUpdateFailed(error));
    }

    @Override
    public final void onUpdateModeConnected() {
        ((Completable) updater).complete();
    }

    @Override
    public final void onDisconnect() {
        // A disconnect is reported as a failure.
        reportError(AlfredError.CONNECTION_DISCONNECTED.toDescription());
    }
}
