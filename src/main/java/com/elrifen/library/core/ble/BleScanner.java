/*
 * Runs Bluetooth LE scans through the adapter held by LibraryController and passes each
 * advertisement to a ScanCallbackBase, as one shared instance. Both startScan overloads refuse to
 * start while a scan is running, store the caller's callback, set isScaning and give the shared
 * inner mScanCallback to the platform scanner. Results and failures come back through that inner
 * callback to whichever ScanCallbackBase is stored at that moment. stopScan swaps in its own
 * callback, stops the platform scan and reports onStopScan, after which a new startScan is
 * accepted.
 */
package com.elrifen.library.core.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.elrifen.library.ble.ScanCallbackBase;
import com.elrifen.library.session.LibraryController;

import java.io.Serializable;
import java.util.List;

public class BleScanner implements Serializable {

    /* ====== 単例 ====== */
    public static volatile BleScanner instance;
    /**
     * Set by the first construction; any later constructor call, such as one made through
     * reflection, throws instead of making a second instance.
     */
    public static boolean created;

    private BleScanner() {
        if (created) {
            throw new RuntimeException("Repeat creation!");
        }
        created = true;
    }

    /**
     * Double-checked locking: instance is volatile, so a thread that skips the lock still sees a
     * fully built object.
     */
    public static BleScanner getInstance() {
        if (null == instance) {
            synchronized (BleScanner.class) {
                if (null == instance) {
                    instance = new BleScanner();
                }
            }
        }
        return instance;
    }

    /**
     * Deserialization hands back the shared instance instead of the copy just read.
     */
    private Object readResolve() {
        return getInstance();
    }

    /**
     * Cloning also yields the shared instance rather than a new object.
     */
    @Override
    public Object clone() {
        return getInstance();
    }

    private BluetoothLeScanner mBLeScanner;
    private ScanCallbackBase mScannerCallBack;
    private boolean isScaning;

    @TargetApi(21)
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] scanData = null;
            if (null != result.getScanRecord()) {
                scanData = result.getScanRecord().getBytes();
            }
            if (mScannerCallBack != null) {
                mScannerCallBack.onDeviceFound(result.getDevice(), result.getRssi(), scanData);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing the flag lets a later startScan go ahead after the platform reports a
            // failure.
            isScaning = false;
            if (mScannerCallBack != null) {
                mScannerCallBack.onScanFail(errorCode);
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mScannerCallBack != null) {
                mScannerCallBack.onDeviceFound(device, rssi, scanRecord);
            }
        }
    };

    public boolean isScaning() {
        return isScaning;
    }

    /**
     * Returns false with no state change when a scan is running, the adapter is null or the LE
     * scanner is null, which the platform returns while Bluetooth is off; callback must be
     * non-null because onStartScan is called on it.
     */
    public synchronized boolean startScan(ScanCallbackBase callback) {
        if (isScaning) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = LibraryController.getInstance().bluetoothAdapter;
        if (null == bluetoothAdapter) {
            return false;
        }
        BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (null == leScanner) {
            return false;
        }
        // The flag is set before the platform call, so a second caller waiting on the lock sees it
        // and returns false.
        isScaning = true;

        mScannerCallBack = callback;
        mBLeScanner = leScanner;
        mBLeScanner.startScan(mScanCallback);
        mScannerCallBack.onStartScan();
        return true;
    }

    @TargetApi(21)
    public synchronized boolean startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallbackBase callback) {
        if (isScaning) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = LibraryController.getInstance().bluetoothAdapter;
        if (null == bluetoothAdapter) {
            return false;
        }
        BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (null == leScanner) {
            return false;
        }

        isScaning = true;
        
        mScannerCallBack = callback;
        mBLeScanner = leScanner;
        mBLeScanner.startScan(filters, settings, mScanCallback);
        mScannerCallBack.onStartScan();
        return true;
    }

    /**
     * Returns true at once when no scan runs, and false only when the adapter is null, which
     * leaves isScaning true; otherwise the given callback replaces the stored one and receives
     * onStopScan.
     */
    public synchronized boolean stopScan(ScanCallbackBase callback) {
        if (!isScaning) {
            return true;
        }
        BluetoothAdapter bluetoothAdapter = LibraryController.getInstance().bluetoothAdapter;
        if (null == bluetoothAdapter) {
            return false;
        }

        isScaning = false;

        mScannerCallBack = callback;
        mBLeScanner.stopScan(mScanCallback);
        mScannerCallBack.onStopScan();
        return true;
    }
}
