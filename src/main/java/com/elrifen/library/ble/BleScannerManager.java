package com.elrifen.library.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.text.TextUtils;

import com.elrifen.library.core.ble.BleScanner;
import com.elrifen.library.session.LibraryController;

/**
 * Scanner Manager
 * Checks the Bluetooth state and stops BLE scans.
 */
public final class BleScannerManager {
    /**
     * Holds the single instance created by getInstance().
     */
    public static BleScannerManager sInstance;
    public BleScanner scanner;

    /**
     * Construct BleScannerManager
     */
    public BleScannerManager() {
        // BluetoothAdapter state
        new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent == null) {
                    return;
                }
                if (TextUtils.isEmpty(intent.getAction())) {
                    return;
                }
                // The action is non-null and non-empty here, so the string switch cannot throw on
                // a null value.
                final String action = intent.getAction();
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:

                        //noinspection ResourceType

                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                            case BluetoothAdapter.STATE_TURNING_OFF:
                            case BluetoothAdapter.STATE_ON:
                            case BluetoothAdapter.STATE_TURNING_ON:
                                break;
                        }
                        break;
                    case BluetoothDevice.ACTION_FOUND:
                        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        //noinspection ResourceType
                        final short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                        break;
                }
            }
        };
        scanner = BleScanner.getInstance();
    }

    /**
     * Get BleScannerManager Instance
     * @return BleScannerManager instance
     */
    public synchronized static BleScannerManager getInstance() {
        // getInstance is synchronized, so concurrent first calls still construct only one manager.
        if (sInstance == null) {
            sInstance = new BleScannerManager();
        }
        return sInstance;
    }


    /**
     * Stop scanning
     * @param callback  Scan callback
     * @return  True if BLE is supported, Bluetooth is enabled and the scanner stopped
     */
    public synchronized boolean stopScan(final ScanCallbackBase callback) {
        boolean scanStopped = false;
        // Returns false without touching the scanner when BLE is unsupported or Bluetooth is off,
        // so a false result does not say which check failed.
        if (isBleSupported() && isBluetoothEnabled()) {
            // Stop scanner
            if (scanner != null && scanner.stopScan(callback)) {
                scanStopped = true;
            }
        }
        return scanStopped;
    }

    /**
     * Check current Bluetooth Adapter state
     * @return True if Bluetooth is enabled
     */
    public boolean isBluetoothEnabled() {
        final BluetoothAdapter adapter = LibraryController.getInstance().bluetoothAdapter;
        // A null adapter, as on hardware without Bluetooth, counts as disabled.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Check the location setting that BLE scans need
     * @return True if location is enabled
     */
    public boolean isLocationEnabled() {
        final LocationManager manager = (LocationManager) LibraryController.getInstance().context
                .getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isLocationEnabled();
    }

    /**
     * Check current device's BLE feature
     * @return True if BLE is supported
     */
    public boolean isBleSupported() {
        final LibraryController controller = LibraryController.getInstance();
        // Requires LibraryController's context to be set before this is called.
        return controller.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
