package com.elrifen.library.core.net.model;

/**
 * Callback for a request, receiving parsed data on success or an integer code and an error message
 * on failure.
 */
public interface OkgoCommonListener<T> {

    void onSuccess(T data);

    void onFail(int code, String error);
}
