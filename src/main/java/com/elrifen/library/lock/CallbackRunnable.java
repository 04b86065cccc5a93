package com.elrifen.library.lock;

public final class CallbackRunnable implements Runnable {
    public final KdsLockManager.RetryRunner owner;

    public CallbackRunnable(KdsLockManager.RetryRunner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The task is started, using the runner's three stored arguments.
        owner.owner.executeWithResult(owner.firstArg, owner.secondArg, owner.thirdArg);
        owner.owner.execute();
    }
}
