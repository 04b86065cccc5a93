package com.elrifen.library.util;

/**
 * Receives the bytes of one datagram message.
 */
public interface TaskCallback extends ResultSink<byte[]> {
}
