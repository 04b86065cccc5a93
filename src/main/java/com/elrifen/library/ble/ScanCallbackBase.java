/*
 * Callback type passed to the scanner; implementers must handle found devices, while the start,
 * stop and failure hooks default to doing nothing.
 */
package com.elrifen.library.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Scan callback handed to the scanner.
 */
public interface ScanCallbackBase {

    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    default void onScanFail(int errorCode) {}

    default void onStartScan() {}

    default void onStopScan() {}
}
