/*
 * Reports success to the owning ResultCallbackTask's callback, preferring the first parameter it
 * was run with and falling back to the owner's stored value.
 */
package com.elrifen.library.lock;

import com.elrifen.library.callback2.VarargsTask;

public final class SuccessTask extends VarargsTask {
    public final ResultCallbackTask owner;

    public SuccessTask(ResultCallbackTask owner) {
        this.owner = owner;
    }

    @Override
    public final void execute(Object... params) {
        // A run with (x, y) sends x and ignores y.
        if (params == null || params.length == 0) {
            if (owner.callback != null) {
                owner.callback.onSucc(owner.value);
            }
        } else {
            if (owner.callback != null) {
                owner.callback.onSucc(params[0]);
            }
        }

        // Clearing params stops a later run from resending this result.
        this.params = null;
    }
}
