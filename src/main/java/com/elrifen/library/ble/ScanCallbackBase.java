package com.elrifen.library.ble;

/**
 * Scan callback handed to the scanner.
 */
public interface ScanCallbackBase {
}
