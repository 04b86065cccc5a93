package com.elrifen.library.util;

/**
 * Receives socket events; the channels cast it to the handler they report to.
 */
public interface EventSink {
}
