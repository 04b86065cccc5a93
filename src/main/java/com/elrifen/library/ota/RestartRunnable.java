package com.elrifen.library.ota;

import com.elrifen.library.business.smartlock.cypress.CypressOtaUpdater;
import com.elrifen.library.callback2.TaskBase;

public final class RestartRunnable implements Runnable {
    public final CypressOtaUpdater owner;

    public RestartRunnable(CypressOtaUpdater owner) {
        this.owner = owner;
    }

    /**
     * progressPercent is set before notifying so listeners see 29. The verify task runs 2000 ms later.
     */
    @Override public final void run() {
        owner.progressPercent = 29;
        owner.notifyProgress();
        TaskBase.postTask(2000L, owner.waitForVerifyTask);
    }
}
