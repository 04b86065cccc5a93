/*
 * Runnable that passes its params array to execute and drops any Exception that execute throws.
 */
package com.elrifen.library.callback2;

public abstract class VarargsTask<P> implements Runnable {
    public P[] params = null;

    public abstract void execute(P... params);

    @Override
    public final void run() {
        try {
            execute(params);
        } catch (Exception ignored) {
        }
    }
}
