/*
 * Marker interface with no methods; implementers are identified only by their type.
 */
package com.elrifen.library.lock;

public interface LockListener {

}
