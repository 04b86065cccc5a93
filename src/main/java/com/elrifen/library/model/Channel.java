package com.elrifen.library.model;

/**
 * Defines device channel.
 *
 */
public enum Channel {
    /**
     * Names are lower-case, so valueOf needs that exact spelling.
     */
    socket,
    ssh;
}
