package com.elrifen.library.business.smartlock.cypress;

/**
 * <p>All the callbacks to be called when interacting with the lock.</p>
 */
public interface LockOperationCallbacks {
    /**
     * <p>Lock operation listener.</p>
     */
    interface LockOperationListener {
    }
}
