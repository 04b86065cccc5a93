package com.elrifen.library.util;

/**
 * Receives SSH link events; the manager casts it to the handler it reports to.
 */
public interface ConnectionCallback {
}
