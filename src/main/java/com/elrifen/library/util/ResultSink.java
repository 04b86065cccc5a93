package com.elrifen.library.util;

/**
 * Receives data read from a channel.
 */
public interface ResultSink<T> {
    void onReceive(T data);
}
