/*
 * Singleton GATT callback for Cypress smart-lock OTA updates. It finds the OTA service, enables
 * notifications on its characteristic, and tells the LockConnectionListener the lock is connected
 * only once that setup worked. Notifications then go two ways. A 0000ffe4 encryption-key report is
 * ACKed and checked by SessionKeys, and the result goes to resultCallback. A 00060001 OTA response
 * drives the CypressOtaUpdater held in handle through its steps 4 to 8. Because the one instance
 * is reused, onDisconnected2 resets all per-connection state. onServiceFound must have run before
 * onServicesReady so that otaCharacteristic and invalidServices are already set.
 */
package com.elrifen.library.business.smartlock.cypress;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;

import com.elrifen.library.R;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.ble.BaseGattCallback;
import com.elrifen.library.business.smartlock.cypress.LockOperationCallbacks.LockOperationListener;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.lock.LockConnectionListener;
import com.elrifen.library.lock.LockDevice;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.lock.SessionKeys;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.ota.HexCodec;
import com.elrifen.library.ota.RestartRunnable;
import com.elrifen.library.util.CommonUtils;

import java.util.Arrays;
import java.util.UUID;

/**
 * <p>Cypress 智能锁连接, 负责 OTA 升级通信.</p>
 */
public final class CypressLockConnection extends BaseGattCallback implements LockOperationCallbacks {
    /**
     * 实例.
     */
    public static volatile CypressLockConnection instance;
    /**
     * The device passed back to the listener on connect and disconnect; it is cleared only after
     * onDisconnected has received it.
     */
    public LockDevice request;
    /**
     * Connection listener, dropped after it has been told of the disconnect, so a new connection
     * must set it again.
     */
    public LockConnectionListener handler;
    /**
     * Key verifier.
     */
    public SessionKeys keyVerifier = SessionKeys.getInstance();
    /**
     * Characteristic for OTA report.
     */
    public BluetoothGattCharacteristic otaCharacteristic;
    /**
     * Receives the outcome of each verified key report: onSucc(null) when the session key matches,
     * INTERNAL_ERROR when it does not; it is not cleared after use.
     */
    public AlfredCallback<Void, AlfredError> resultCallback;
    /**
     * Must be a CypressOtaUpdater, because OTA notifications and onMtuReady cast it unchecked;
     * setting it to null stops OTA responses from being handled.
     */
    public LockOperationListener handle;
    /**
     * Set when the OTA service is found but cannot be used.
     */
    public boolean invalidServices;

    /**
     * Get singleton.
     *
     * @return the object of {@link CypressLockConnection}
     */
    public static CypressLockConnection getInstance() {
        // Double-checked locking on the volatile field means only one instance is ever built; the
        // second null check covers a thread that was waiting on the lock while another thread
        // created it.
        if (instance == null) {
            synchronized (CypressLockConnection.class) {
                if (instance == null) {
                    instance = new CypressLockConnection();
                }
            }
        }

        return instance;
    }

    @Override
    public void onServicesReady() {
        // Checked before otaCharacteristic because the characteristic can be non-null even when
        // enabling its notification failed; without this order such a lock would be reported as
        // connected.
        if (invalidServices) {
            error("Illegal Bluetooth services!");
            this.disconnect();
        } else if (otaCharacteristic == null) {
            error("Missing Bluetooth service!");
            this.disconnect();
        } else {
            // Copied to a local so a disconnect that clears handler between the null check and the
            // call cannot cause a NullPointerException.
            final LockConnectionListener callback = this.handler;

            if (callback != null) {
                callback.onConnected(request);
            }
        }
    }

    @Override
    public void onDisconnected2() {
        // Needs to clear because the object is singleton!
        otaCharacteristic = null;
        invalidServices = false;
        keyVerifier.clear();
        resultCallback = null;
        handle = null;

        // The listener is told before handler and request are cleared, so onDisconnected still
        // gets the device that was connected.
        final LockConnectionListener callback = this.handler;

        if (callback != null) {
            callback.onDisconnected(request);
            handler = null;
        }

        request = null;
    }

    @Override
    public void onServiceFound(BluetoothGattService service) {
        String uuid = service.getUuid().toString();

        switch (uuid) {
            // Only the Cypress OTA service is handled; every other service is ignored here.
            case "00060000-f8ce-11e4-abf4-0002a5d5c51b": {
                otaCharacteristic = service.getCharacteristic(UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b"));

                if (otaCharacteristic == null) {
                    error("SERVICE_UUID_CYPRESS_OTA missing characteristic %s!", "00060001-f8ce-11e4-abf4-0002a5d5c51b");
                    invalidServices = true;
                } else {
                    // Enabling the notification locally is not enough, so the CCCD descriptor
                    // (0x2902) is also written through the queue so the lock starts sending. If
                    // that descriptor is missing, nothing is written and no error is flagged.
                    if (gatt.setCharacteristicNotification(otaCharacteristic, true)) {
                        BluetoothGattDescriptor descriptor = otaCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            enqueueDescriptor(descriptor);
                        }
                    } else {
                        error("enable notification CHARACTERISTIC_UUID_CYPRESS_OTA failed!");
                        invalidServices = true;
                    }
                }
            }
            break;
        }
    }

    @Override
    public void handleCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void handleCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void handleCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        switch (uuid) {
            case "0000ffe4-0000-1000-8000-00805f9b34fb":
                byte[] report = characteristic.getValue();
                byte[] rawKey = new byte[16];
                // A key report needs at least 4 header bytes plus the 16 key bytes, so 20 bytes or
                // more, with byte 3 equal to 8. For example, a 20-byte report with report[3] == 8
                // has bytes 4 to 19 copied as the key. Shorter or differently typed reports are
                // silently dropped.
                if (report != null && report.length >= 4 + rawKey.length && report[3] == 8) {
                    trace("Recive encryption key report");
                    // ACK key report
                    transferCharacteristic("0000ffe9-0000-1000-8000-00805f9b34fb", LockFrameUtils.buildAckFrame(report[1]));
                    System.arraycopy(report, 4, rawKey, 0, rawKey.length);
                    if (keyVerifier.verifySessionKey(rawKey)) {
                        if (resultCallback != null) {
                            resultCallback.onSucc(null);
                        }
                    } else {
                        if (resultCallback != null) {
                            resultCallback.onFail(AlfredError.INTERNAL_ERROR);
                        }
                    }
                }
                break;

            case "00060001-f8ce-11e4-abf4-0002a5d5c51b": {
                // Local copy so a concurrent clear of handle cannot turn into a null dereference
                // partway through.
                LockOperationListener listener = this.handle;
                if (listener != null) {
                    CypressOtaUpdater updater = (CypressOtaUpdater) listener;

                    byte[] value = characteristic.getValue();

                    // desc starts as the status text and is replaced only by a more specific
                    // mismatch message. If a step fails with a non-success status, this text is
                    // what gets reported.
                    StatusCode statusCode = StatusCode.fromResponse(value);
                    String desc = statusCode.toDescription();
                    boolean ok = false;
                    // The updater's current step chooses how the response is read; steps outside 4
                    // to 8 return at once without any error handling.
                    switch (updater.step) {
                        case 4: {
                            // Check silicon id and revision reported by the lock
                            if (statusCode == StatusCode.CASE_SUCCESS) {
                                ok = true;
                                // Bytes 4 to 7 must equal the firmware header's silicon id, then
                                // byte 8 must equal its silicon revision; only when both match
                                // does the updater advance.
                                byte[] subArray = HexCodec.copyBytes(value, 4, 4);
                                if (!Arrays.equals(subArray, updater.firmwareImage.header.siliconId)) {
                                    ok = false;
                                    desc = CommonUtils.getResourceString(R.string.ota_return_error_siliconId_missmatch);
                                } else {
                                    byte[] subValue = HexCodec.copyBytes(value, 8, 1);
                                    byte siliconRev = subValue[0];
                                    if (siliconRev != updater.firmwareImage.header.siliconRevision) {
                                        ok = false;
                                        desc = CommonUtils.getResourceString(R.string.ota_return_error_siliconRev_missmatch);
                                    } else {
                                        updater.nextStep();
                                    }
                                }
                            }
                        }
                        break;

                        case 5: {
                            if (statusCode == StatusCode.CASE_SUCCESS) {
                                ok = true;
                                // Advances the step, stamps the block start time, and posts a
                                // RestartRunnable that starts sending the first block on the task
                                // queue.
                                updater.nextStep();
                                // ready to send the first block
                                updater.LOGI("# Sending block start!");
                                updater.blockStartTime = SystemClock.elapsedRealtime();

                                TaskBase.postTask(new RestartRunnable(updater));
                            }
                        }
                        break;

                        case 6: {
                            // Each successful block ACK posts the task that sends the next block;
                            // a failure removes any pending send so no further blocks go out.
                            ok = (statusCode == StatusCode.CASE_SUCCESS);
                            if (ok) {
                                TaskBase.postTask(updater.sendNextBlockTask);
                            } else {
                                TaskBase.removePostTask(updater.sendNextBlockTask);
                            }
                        }
                        break;

                        case 7: {
                            if (statusCode == StatusCode.CASE_SUCCESS) {
                                // 响应从第 4 字节起为 verify 标记
                                int verify = HexCodec.readInt(value, 4);
                                // Any value other than 1 fails the update with the
                                // verify-application message, even though the status itself was a
                                // success.
                                if (verify == 1) {
                                    ok = true;
                                    updater.nextStep();
                                } else {
                                    ok = false;
                                    desc = CommonUtils.getResourceString(R.string.ota_return_error_verify_application);
                                }
                            }
                        }
                        break;

                        case 8: {
                            ok = (statusCode == StatusCode.CASE_SUCCESS);
                            if (ok) {
                                updater.LOGI("# Successfully exited Bootloader Mode, we will disconnect device immediately ...");
                                // The reconnect counter is reset before the disconnect task is
                                // posted, so the reconnect after the bootloader exits starts
                                // counting from zero.
                                updater.reconnectCount = 0;
                                TaskBase.postTask(updater.disconnectLockTask);
                            }
                        }
                        break;

                        default:
                            return;
                    }
                    // handle is cleared before the error is posted, so any later OTA notifications
                    // for this update are ignored.
                    if (!ok) {
                        updater.lockConnection.handle = null;
                        updater.postError(desc);
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public boolean transferCharacteristic(String uuid, byte[] b) {
        switch (uuid) {
            // Only the OTA characteristic is written here; all other UUIDs, such as the key-report
            // ACK, go through the base class.
            case "00060001-f8ce-11e4-abf4-0002a5d5c51b":
                return sendCommand(b);
            default:
                return super.transferCharacteristic(uuid, b);
        }
    }

    /**
     * Writes to the characteristic found in onServiceFound. Any exception, for example a null
     * otaCharacteristic before services are found, becomes false. Otherwise it returns the result
     * of gatt.writeCharacteristic.
     */
    public boolean sendCommand(byte[] bytes) {
        try {
            otaCharacteristic.setValue(bytes);
            return gatt.writeCharacteristic(otaCharacteristic);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onMtuReady() {
        // Once the base class reports the MTU is ready, an OTA updater in progress is moved to its
        // next step.
        LockOperationListener v = this.handle;
        if (v != null) {
            ((CypressOtaUpdater) v).nextStep();
        }
    }
}
