/*
 * Narrows ResultCallback to this library's own type, redeclaring its success and failure callbacks
 * unchanged.
 */
package com.elrifen.library.base;

import com.elrifen.library.callback2.ResultCallback;

public interface AlfredCallback<T,E> extends ResultCallback<T,E>{

    @Override
    void onSucc(T info);
    @Override
    void onFail(E error);
}
