package com.elrifen.library.oad;

/**
 * This interface is a marker for OadProfile and OadUpdater!!!
 * 
 *
 */
public interface OadStateHandler {
}
