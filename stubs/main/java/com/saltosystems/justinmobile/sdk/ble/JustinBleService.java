package com.saltosystems.justinmobile.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the lock vendor's BLE service (not available here): a bound Service over
 * BluetoothGatt that reports the link and its data as broadcasts to this app
 * (prefix com.saltosystems.bluetooth.; data as an upper-case hex string in EXTRA_DATA).
 */
public class JustinBleService extends Service {
    private static final String PREFIX = "com.saltosystems.bluetooth.";
    public static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_WRITE_FINISHED = PREFIX + "ACTION_DATA_WRITE_FINISHED";
    public static final String ACTION_GATT_WROTE_DESCRIPTOR = PREFIX + "ACTION_GATT_WROTE_DESCRIPTOR";
    public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";

    private static final UUID LOCK_TO_PHONE = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID PHONE_TO_LOCK = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public class LocalBinder extends Binder {
        public JustinBleService getService() {
            return JustinBleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED, null);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_DATA_AVAILABLE, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            broadcast(ACTION_DATA_AVAILABLE, c.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            broadcast(ACTION_DATA_WRITE_FINISHED, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            broadcast(ACTION_GATT_WROTE_DESCRIPTOR, null);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    public boolean connect(String address) {
        if (adapter == null || address == null) return false;
        close();
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, callback);
        return gatt != null;
    }

    public void disconnect() {
        if (gatt != null) gatt.disconnect();
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /** The lock's application service(s): those holding its two characteristics. */
    public List<BluetoothGattService> getGattServices() {
        if (gatt == null) return null;
        List<BluetoothGattService> services = new ArrayList<>();
        for (BluetoothGattService s : gatt.getServices()) {
            if (s.getCharacteristic(LOCK_TO_PHONE) != null || s.getCharacteristic(PHONE_TO_LOCK) != null) services.add(s);
        }
        return services;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        return gatt != null && gatt.writeCharacteristic(c);
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic c) {
        return gatt != null && gatt.readCharacteristic(c);
    }

    public boolean setCharacteristicIndication(BluetoothGattCharacteristic c, boolean enabled) {
        return subscribe(c, enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, enabled);
    }

    public boolean setIndication(BluetoothGattCharacteristic c, boolean enabled) {
        return setCharacteristicIndication(c, enabled);
    }

    public boolean enableNotifications(BluetoothGattCharacteristic c) {
        return subscribe(c, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, true);
    }

    private boolean subscribe(BluetoothGattCharacteristic c, byte[] value, boolean enabled) {
        if (gatt == null || c == null || !gatt.setCharacteristicNotification(c, enabled)) return false;
        BluetoothGattDescriptor d = c.getDescriptor(CCCD);
        if (d == null) return false;
        d.setValue(value);
        return gatt.writeDescriptor(d);
    }

    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(action).setPackage(getPackageName());
        if (data != null) intent.putExtra(EXTRA_DATA, hex(data));
        sendBroadcast(intent);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
}
