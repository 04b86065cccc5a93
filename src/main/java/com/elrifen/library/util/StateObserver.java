package com.elrifen.library.util;

/**
 * Receives UDP events; the manager casts it to the handler it reports to.
 */
public interface StateObserver {
}
