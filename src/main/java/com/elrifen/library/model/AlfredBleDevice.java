package com.elrifen.library.model;

import android.bluetooth.BluetoothDevice;

import com.elrifen.library.core.model.BleDevice;

/**
 * A lock found by a BLE scan, as the SDK hands it out.
 */
public class AlfredBleDevice extends BleDevice {
    public AlfredBleDevice(BluetoothDevice device, byte[] advData) {
        super(device, advData);
    }
}
