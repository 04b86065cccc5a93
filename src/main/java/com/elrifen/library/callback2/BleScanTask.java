/*
 * Runs one low-latency Bluetooth LE scan through the shared BleScannerManager and stops it after
 * five seconds. Subclasses learn of found devices, the timeout and start failures through the
 * three abstract hooks. The scan callback and timeout task are fields, so the same object
 * registered with the scanner is the one later passed to stopScan. The timeout runs on the main
 * thread through TaskBase's handler.
 */
package com.elrifen.library.callback2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.elrifen.library.ble.BleScannerManager;
import com.elrifen.library.ble.ScanCallbackBase;
import com.elrifen.library.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BleScanTask extends TaskBase {
    /**
     * Posted 5000 ms after a successful start. The subclass hears of the timeout before the scan
     * is stopped.
     */
    public final VarargsTask<Void> timeoutTask = new VarargsTask<Void>() {
        @Override
        public void execute(Void... params) {
            warn("Bluetooth scanner time's up!");
            onScanTimeout();

            BleScannerManager manager = BleScannerManager.getInstance();
            manager.stopScan(scanCallback);
        }
    };
    public final ScanCallbackBase scanCallback = new ScanCallbackBase() {
        @Override
        public final void onDeviceFound(BluetoothDevice dev, int rssi, byte[] record) {
            verbose("onScan(%d, \"%s\", %s)", rssi, dev.getName(), CommonUtils.bytesToHex(record));
            BleScanTask.this.onDeviceFound(dev, rssi, record);
        }
    };

    public abstract void onDeviceFound(BluetoothDevice dev, int rssi, byte[] record);

    public abstract void onScanTimeout();

    public abstract void onStartFailed();

    public final boolean isScanning() {
        BleScannerManager manager = BleScannerManager.getInstance();
        return manager.isBluetoothEnabled() && manager.isLocationEnabled()
                && (manager.scanner != null) && manager.scanner.isScaning();
    }

    public final void startScan() {
        // A scan already running with Bluetooth and location on makes this a no-op, so no second
        // timeout is posted.
        if (isScanning()) {
            return;
        }

        trace("Bluetooth scanner starting ...");
        // An empty filter list means every advertising device is reported.
        List<ScanFilter> filters = new ArrayList<>();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        BleScannerManager manager = BleScannerManager.getInstance();
        // Bluetooth or location off, no scanner, or a refused start all lead to onStartFailed, and
        // no timeout is posted.
        if (!(manager.isBluetoothEnabled() && manager.isLocationEnabled()
                && (manager.scanner != null) && manager.scanner.startScan(filters, settings, scanCallback))) {
            warn("Bluetooth scanner start failed!");
            onStartFailed();
            return;
        }

        trace("Bluetooth scanner will stop after %d milliseconds ...", 5000L);
        postTask(5000L, timeoutTask);
    }
}
