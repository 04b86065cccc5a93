/*
 * Finishes the inside-lock setting step. A failure logs the error description and fails the
 * holder's outer task with the same error; a success logs and finishes the task without reading
 * the reply body.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class InsideLockCallback implements AlfredCallback {

    public final KdsLockController.SetBackLockTask holder;

    public InsideLockCallback(KdsLockController.SetBackLockTask setBackLockTask) {
        holder = setBackLockTask;
    }

    @Override
    public void onFail(Object arg) {
        AlfredError error = (AlfredError) arg;
        holder.outer.error("doSetInsideLock failed!(%s)", error.toDescription());

        holder.outer.fail(error);
    }

    @Override
    public void onSucc(Object arg) {
        final byte[] body = (byte[]) arg;
        holder.outer.trace("doSetInsideLock success");

        holder.outer.finish();
    }
}
