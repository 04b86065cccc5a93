/*
 * Holds the LockOperationCallbacks passed to its constructor as its connection field, on top of
 * TaskBase.
 */
package com.elrifen.library.ota;

import com.elrifen.library.business.smartlock.cypress.LockOperationCallbacks;
import com.elrifen.library.callback2.TaskBase;

public final class StateMachine extends TaskBase {
    public LockOperationCallbacks connection;

    public StateMachine(LockOperationCallbacks connection) {
        this.connection = connection;
    }
}
