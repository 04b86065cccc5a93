/*
 * Runnable that passes its public param field to execute and drops any Exception that execute
 * throws.
 */
package com.elrifen.library.callback2;

public abstract class ParamTask<P> implements Runnable {
    public P param = null;

    public abstract void execute(P param);

    @Override
    public final void run() {
        try {
            execute(param);
        } catch (Exception ignored) {
        }
    }
}
