/*
 * Finishes the away-mode setting step. A failure logs the error description and fails the holder's
 * outer task with that error; a success logs and finishes the task without reading the reply body.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class AwayModeCallback implements AlfredCallback {

    public final KdsLockController.SetAwayModeTask holder;

    public AwayModeCallback(KdsLockController.SetAwayModeTask setAwayModeTask) {
        holder = setAwayModeTask;
    }

    @Override
    public void onFail(Object arg) {
        AlfredError error = (AlfredError) arg;
        holder.outer.error("doSetAwayMode failed!(%s)", error.toDescription());

        holder.outer.fail(error);
    }

    @Override
    public void onSucc(Object arg) {
        final byte[] body = (byte[]) arg;
        holder.outer.trace("doSetAwayMode success");

        holder.outer.finish();
    }
}
