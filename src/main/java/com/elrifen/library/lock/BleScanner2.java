/*
 * Scans for one BLE lock whose device id equals targetDeviceId and reports the outcome to the
 * KdsLockManager behind scanListener. A match stops the scan and its timeout and posts
 * deviceFoundCallback; a failed start or a timeout posts scanErrorCallback with REQUEST_FAILED or
 * REQUEST_TIMEOUT. Both callbacks clear scanListener after use, so only the first result per
 * listener is delivered.
 */
package com.elrifen.library.lock;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.elrifen.library.callback2.BleScanTask;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.ble.BleScannerManager;

public final class BleScanner2 extends BleScanTask {

    public static volatile BleScanner2 instance;

    public String targetDeviceId;
    public ScanListener scanListener;

    /**
     * scanListener must be a ConnectScanListener; the found device becomes the parameter of the
     * pending connect's success task, posted 250 ms later, and pendingConnect is cleared so it
     * runs once. If pendingConnect is already null the device is dropped.
     */
    public final VarargsTask<AlfredBleDevice> deviceFoundCallback = new VarargsTask<AlfredBleDevice>() {
        @Override
        public void execute(AlfredBleDevice... params) {
            ScanListener listener = scanListener;
            if (listener != null) {
                AlfredBleDevice device = params[0];
                KdsLockManager connector = ((ConnectScanListener) listener).task.owner;
                PendingTask handler = connector.pendingConnect;
                if (handler != null) {
                    VarargsTask deviceTask = ((ResultCallbackTask) handler).successTask;
                    deviceTask.params = new Object[]{device};
                    TaskBase.postTask(250L, deviceTask);
                    connector.pendingConnect = null;
                }
                scanListener = null;
            }
        }
    };

    public final VarargsTask<AlfredError> scanErrorCallback = new VarargsTask<AlfredError>() {
        @Override
        public void execute(AlfredError... params) {
            ScanListener listener = scanListener;
            if (listener != null) {
                AlfredError error = params[0];
                ((ConnectScanListener) listener).task.owner.failConnect(error);
                scanListener = null;
            }
        }
    };

    public interface ScanListener {
    }

    @Override
    public final void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        synchronized (this) {
            AlfredBleDevice bleDevice = new AlfredBleDevice(device, scanRecord);

            // TextUtils.equals treats two nulls as equal, so a device with no id matches when
            // targetDeviceId is null.
            if (TextUtils.equals(bleDevice.getDeviceID(), targetDeviceId)) {
                // The callback is posted even when scanning had already stopped; the cleared
                // scanListener keeps repeat matches from being delivered twice.
                if (isScanning()) {
                    trace("Bluetooth scanner stop!");
                    TaskBase.removePostTask(timeoutTask);
                    BleScannerManager.getInstance().stopScan(scanCallback);
                }

                // got match device
                TaskBase.postTask(deviceFoundCallback, new AlfredBleDevice[]{bleDevice});
            }
        }
    }

    @Override
    public final void onStartFailed() {
        TaskBase.postTask(scanErrorCallback, new AlfredError[]{AlfredError.REQUEST_FAILED});
    }

    @Override
    public final void onScanTimeout() {
        TaskBase.postTask(scanErrorCallback, new AlfredError[]{AlfredError.REQUEST_TIMEOUT});
    }
}
