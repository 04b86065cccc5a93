package com.elrifen.library.ble;

/**
 * Listener for GATT connection results.
 */
public interface GattListener {
}
