package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

/**
 * 委托的callback。
 */
public final class DelegatingCallback implements AlfredCallback {

    /*
     * Callback
     */

    @Override
    public final void onFail(Object error) {
        AlfredError err = (AlfredError) error;
        // With a null callback, both outcomes are dropped without notice.
        if (null != callback)
            callback.onFail(err);
    }

    /**
     * The incoming result is ignored. What is reported is always owner.lookupLock(true).
     */
    @Override
    public final void onSucc(Object result) {
        // Report the result built by the owner
        if (null != callback)
            callback.onSucc(owner.lookupLock(true));
    }

    /*
     * Fields
     */

    public final AlfredCallback callback;
    public final KdsLockController owner;

    /*
     * Constructor
     */

    public DelegatingCallback(KdsLockController instance, AlfredCallback cb) {
        super();
        owner = instance;
        callback = cb;
    }

}
