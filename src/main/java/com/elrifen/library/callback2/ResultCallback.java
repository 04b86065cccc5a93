/*
 * Callback with a typed success result and a typed failure extra.
 */
package com.elrifen.library.callback2;

public interface ResultCallback<T, E> {
    void onFail(E extra);

    void onSucc(T result);
}
