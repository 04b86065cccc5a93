package com.elrifen.library;

/**
 * Result of a cloud call: onSuccess with the data, or onError with the server's code and message.
 */
public interface INetCallback<T> {
    void onSuccess(T data);

    void onError(int code, String msg);
}
