/*
 * Single shared GATT callback that records which lock services a connected device offers, writes
 * to one of two special characteristics, and forwards reads, writes and notifications to a
 * LockEventMarker listener. onServiceFound runs for each discovered service and sets the two
 * service flags and targetCharacteristic. onServicesReady then uses those flags to choose between
 * the normal and the update-mode connect callback. A disconnect clears the flags, the
 * characteristic and the listener, so all of them must be set again for each new connection.
 */
package com.elrifen.library.lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.elrifen.library.ble.BaseGattCallback;
import com.elrifen.library.util.CommonUtils;

import java.util.UUID;

public final class BleGattCallback extends BaseGattCallback {
    /**
     * Volatile so the double-checked lazy creation in getInstance publishes a fully built object
     * to other threads.
     */
    public volatile static BleGattCallback instance;

    public boolean hasBasicService;
    public boolean hasOadService;
    public BluetoothGattCharacteristic targetCharacteristic;

    /**
     * Receives every characteristic event; null is allowed and makes each handler only log. It is
     * cleared on disconnect.
     */
    public LockEventMarker listener;

    public static BleGattCallback getInstance() {
        // Checked once without the lock for the fast path and again inside it, so two threads
        // racing on the first call still create only one instance.
        if (instance == null) {
            synchronized (BleGattCallback.class) {
                if (instance == null) {
                    instance = new BleGattCallback();
                }
            }
        }

        return instance;
    }

    public void onIdle() {
        // Do nothing by default!
    }

    @Override
    public void handleCharacteristicChanged(final BluetoothGattCharacteristic characteristic) {
        verbose("onCharacteristicChanged(\"%s\")", characteristic.getUuid().toString());
        verbose("Characteristic value: %s", CommonUtils.bytesToHex(characteristic.getValue()));

        if (listener != null) {
            listener.onValueChanged(
                    characteristic.getUuid().toString(),
                    characteristic.getValue()
            );
        }
    }

    @Override
    public void handleCharacteristicRead(
            final BluetoothGattCharacteristic characteristic,
            final int status
    ) {
        trace("onCharacteristicRead(\"%s\", %d)", characteristic.getUuid().toString(), status);
        trace("Characteristic value: %s", CommonUtils.bytesToHex(characteristic.getValue()));

        // Successful reads reach the listener through the same onValueChanged call as
        // notifications; any other status goes to onStatusError with the raw status instead of the
        // value.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (listener != null) {
                listener.onValueChanged(
                        characteristic.getUuid().toString(),
                        characteristic.getValue()
                );
            }
        } else {
            if (listener != null) {
                listener.onStatusError(
                        characteristic.getUuid().toString(),
                        status
                );
            }
        }
    }

    @Override
    public void onServiceFound(final BluetoothGattService service) {
        final String serviceUUID = service.getUuid().toString();
        switch (serviceUUID) {
            // onServicesReady treats the absence of this service, together with an OAD service, as
            // update mode.
            case "0000fff0-0000-1000-8000-00805f9b34fb": {
                hasBasicService = true;
                break;
            }

            // Either of these two service UUIDs counts as an OAD service.
            case "f000ffc0-0451-4000-b000-000000000000":
            case "00060000-f8ce-11e4-abf4-0002a5d5c51b": {
                hasOadService = true;
                break;
            }

            // This case and the next both store into the same targetCharacteristic, so if a device
            // exposes both services the one discovered last wins; a missing characteristic leaves
            // the field null and is only logged.
            case "f000ffd0-0451-4000-b000-000000000000": {
                targetCharacteristic = service.getCharacteristic(UUID.fromString("f000ffd1-0451-4000-b000-000000000000"));
                if (targetCharacteristic == null) {
                    error("SERVICE_UUID_TI_OAD_RESET missing characteristic %s!",
                            "f000ffd1-0451-4000-b000-000000000000");
                }
                break;
            }

            case "00001802-0000-1000-8000-00805f9b34fb": {
                targetCharacteristic = service.getCharacteristic(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"));
                if (targetCharacteristic == null) {
                    error("SERVICE_UUID_IMMEDIATE_ALERT missing characteristic %s!",
                            "00002a06-0000-1000-8000-00805f9b34fb");
                }
                break;
            }
        }
    }

    @Override
    public boolean transferCharacteristic(final String characteristicUUID, final byte[] data) {
        // Only the two characteristic UUIDs looked up in onServiceFound are written here, and both
        // go through targetCharacteristic whichever service filled it; every other UUID falls
        // through to the base class.
        switch (characteristicUUID) {
            case "f000ffd1-0451-4000-b000-000000000000":
            case "00002a06-0000-1000-8000-00805f9b34fb": {
                // Null means no matching service was discovered on this connection, or a
                // disconnect cleared it, so the write is refused with false.
                if (targetCharacteristic == null) {
                    error("\"%s\" was not properly initialized!", characteristicUUID);
                    return false;
                }

                trace("Writting %s to \"%s\" ...", CommonUtils.bytesToHex(data), characteristicUUID);
                targetCharacteristic.setValue(data);

                // The return value only reports whether the write was queued; the outcome arrives
                // later in handleCharacteristicWrite.
                final boolean result = gatt.writeCharacteristic(targetCharacteristic);
                trace("Write to \"%s\" %s", characteristicUUID, result ? "success" : "failed!");

                return result;
            }
        }

        return super.transferCharacteristic(characteristicUUID, data);
    }

    @Override
    public void handleCharacteristicWrite(final BluetoothGattCharacteristic characteristic, final int status) {
        verbose("onCharacteristicWrite(\"%s\", %d)", characteristic.getUuid().toString(), status);
        verbose("Characteristic value: %s", CommonUtils.bytesToHex(characteristic.getValue()));

        // A confirmed write goes to onSendSucc with the written bytes, a failed one to
        // onStatusError with the status.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (listener != null) {
                listener.onSendSucc(
                        characteristic.getUuid().toString(),
                        characteristic.getValue()
                );
            }
        } else {
            if (listener != null) {
                listener.onStatusError(
                        characteristic.getUuid().toString(),
                        status
                );
            }
        }
    }

    @Override
    public void onServicesReady() {
        // Example: connected, OAD service seen and basic service not seen gives update mode; if
        // the basic service was also seen, the normal onConnected path is taken even with OAD
        // present.
        final boolean isUpdateMode = isConnected() && hasOadService && !hasBasicService;
        if (isUpdateMode) {
            if(connectCallback != null) connectCallback.onConnectedUpdateMode();
        } else {
            if(connectCallback != null) connectCallback.onConnected();
        }
    }

    @Override
    public void onDisconnected2() {
        // Resetting here keeps flags from one device from leaking into the update-mode decision
        // for the next connection.
        targetCharacteristic = null;
        hasBasicService = false;
        hasOadService = false;
        listener = null;
    }

    @Override
    public void onMtuReady() {
        // Do nothing by default!
    }
}
