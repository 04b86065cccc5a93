/*
 * Handles the lock's BLE connection life cycle and its report frames through the shared
 * LockCommander2 transport. connectionListener drives it: on connect it loads the session keys and
 * either starts authentication or calls onConnected, which starts the heartbeat and registers the
 * report handlers; on disconnect it clears callbacks, heartbeat and keys. Report handlers parse
 * pushed frames into KdsLockRecord objects for dispatchRecord, and the send methods frame 16-byte
 * payloads for the transport's write queue. Several paths cast this object to
 * BleConnectionManager, so a concrete subclass must be one.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockRecord;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.RecordType;
import com.elrifen.library.net.Services;
import com.elrifen.library.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

public abstract class BaseLockDevice extends LockEventDispatcher {

    public static final int NONE = 0;

    /**
     * Shared transport singleton: the connected LockDevice, the BLE client and the callback
     * registry are all read through it rather than kept in this class.
     */
    public LockCommander2 transport = LockCommander2.getInstance();

    /**
     * Session key singleton, emptied on every connect and on every disconnect through
     * connectionListener.
     */
    public SessionKeys keyStore = SessionKeys.getInstance();

    public final LockConnectionListener connectionListener = new LockConnectionListener() {

        @Override
        public void onConnected(LockDevice device) {
            // Clearing first means a key B from an earlier bound lock never carries into a session
            // with an unbound one.
            keyStore.clear();
            keyStore.setKeyA(device.password1);
            byte[] password2 = device.password2;
            // A non-empty password2 marks a bound lock: key B is set, and authentication with the
            // connected device's systemId runs through AuthCallback instead of calling onConnected
            // here. A null or zero-length password2 goes straight to onConnected.
            if (password2 != null && password2.length > 0) {
                keyStore.setKeyB(password2);
                trace("Current device is bounded, need authentication");
                BleConnectionManager manager = (BleConnectionManager) BaseLockDevice.this;
                manager.authenticate(manager.transport.connection.systemId, new AuthCallback(manager));
            } else {
                BaseLockDevice.this.onConnected(device);
            }
        }

        @Override
        public void onConnectedUpdateMode(LockDevice device) {
            // Weak references whose context was collected are pruned while dispatching, under the
            // listeners lock so addListener cannot change the list mid-iteration.
            synchronized (listeners) {
                Iterator<WeakReference<DeviceContext>> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    DeviceContext context = iterator.next().get();
                    if (context == null) {
                        iterator.remove();
                        continue;
                    }
                    if (TextUtils.equals(context.deviceId, device.deviceId)) {
                        context.channel.onConnectedUpdateMode(device);
                    }
                }
            }
        }

        @Override
        public void onConnectFailed(LockDevice device, AlfredError error) {
            BaseLockDevice.this.dispatchResult(device, error);
        }

        @Override
        public void onDisconnected(LockDevice device) {
            // Clear notify listener handler
            CommandDispatcher registry = transport.frameStore;
            // Every callback in the frame store's map is cleared under the registry's lock;
            // onConnected registers report handlers again through registerReportHandlers.
            synchronized (registry) {
                registry.callbacks.clear();
            }

            // Interrupt connection heartbeat interval
            BleConnectionManager manager = (BleConnectionManager) BaseLockDevice.this;
            // The flag makes the stop idempotent: a repeated disconnect only logs, and clearing it
            // lets the next onConnected start a fresh Timer.
            if (!manager.heartbeatActive) {
                manager.warn("Heartbeat is inactive, skip!");
            } else {
                Timer timer = manager.heartbeatTimer;
                if (timer != null) {
                    timer.cancel();
                    manager.heartbeatTimer = null;
                }
                manager.trace("Heartbeat stopped!");
                manager.heartbeatActive = false;
            }

            // Clear authentication key
            keyStore.clear();

            synchronized (listeners) {
                Iterator<WeakReference<DeviceContext>> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    DeviceContext context = iterator.next().get();
                    if (context == null) {
                        iterator.remove();
                        continue;
                    }
                    if (TextUtils.equals(context.deviceId, device.deviceId)) {
                        context.channel.onDisconnected(device);
                    }
                }
            }
        }
    };

    /**
     * Parses alarm reports, registered under 0x07 when reportApi is 0. The frame needs at least 13
     * bytes: a timestamp at offset 4, a 4-byte alarm code in bytes 8 to 11 and the alarm id in
     * byte 12.
     */
    public final ResultListener alarmHandler = new ResultListener() {

        @Override
        public void onSuccess(byte test, byte[] result) {
            trace("onRecive alarm report: %s", CommonUtils.bytesToHex(result));
            LockDevice device = transport.connection;

            // parse time
            long time = LockFrameUtils.readTimestamp(result, 4);
            trace("# Alarm time: %s (%d)", LockFrameUtils.formatTime(time,
                    "yyyy-MM-dd HH:mm:ss Z", device.timeZone), time);

            // parse alarm code
            byte[] codeBytes = new byte[4];
            System.arraycopy(result, 8, codeBytes, 0, 4);
            int alarmCode = CommonUtils.bytesToInt(codeBytes);
            trace("# Alarm code: %s", CommonUtils.intToBinaryString(alarmCode));

            // parse specific alarm id
            byte alarmID = result[12];
            trace("# Alarm ID: 0x%02X", alarmID);

            KdsLockRecord record = new KdsLockRecord();
            byte eventId = (byte) record.getEventID();
            RecordType alarmBase = RecordType.ALARM_BASE;
            // The event id comes from a freshly built record, so the branch depends on
            // KdsLockRecord's default: if it holds every bit of ALARM_BASE's event id, the alarm
            // id becomes the event id, otherwise the alarm code is stored.
            if ((eventId & (byte) alarmBase.toEventID()) == (byte) alarmBase.toEventID()) {
                // Masking keeps the byte unsigned, e.g. alarm id 0x85 becomes 133 rather than
                // -123.
                record.setEventID(alarmID & 0xFF);
            } else {
                record.setAlarmCode(alarmCode);
            }
            record.setTime(time);
            dispatchRecord(device.deviceId, record);
        }

        @Override
        public void onError(byte test, AlfredError error) {
            // nothing to do
        }
    };

    /**
     * Handles record reports, registered under 0x1A for any reportApi other than 0: the record is
     * dispatched first, then mode events are mirrored into the locally stored KdsLock and posted
     * to the server.
     */
    public final ResultListener recordHandler = new ResultListener() {

        @Override
        public void onSuccess(byte test, byte[] result) {
            trace("# onRecive record report: %s", CommonUtils.bytesToHex(result));

            LockDevice device = transport.connection;
            // With no connected device there is no deviceId to dispatch under, so the report is
            // dropped.
            if (device == null) {
                error("Illegal connected device data!");
                return;
            }

            // The record body is the 9 bytes at offsets 4 through 12, so the frame must hold at
            // least 13 bytes.
            byte[] recordBytes = new byte[9];
            System.arraycopy(result, 4, recordBytes, 0, 9);
            KdsLockRecord record = new KdsLockRecord(recordBytes);

            trace("# Record ID  : 0x%02X", (byte) record.getEventID());
            trace("# Record time: %s (%d)", LockFrameUtils.formatTime(record.getTime(),
                    "yyyy-MM-dd HH:mm:ss Z", device.timeZone), record.getTime());
            dispatchRecord(device.deviceId, record);

            // Update lock state on KDSLock
            DeviceRepositoryProxy deviceTool = DeviceRepositoryProxy.getInstance();
            KdsLock lock = deviceTool.repository.getKdsLock(device.did);
            // A missing local lock still leaves the record dispatched; only the state mirroring is
            // skipped.
            if (lock == null) {
                error("Illegal local device data!");
                return;
            }
            // Mode events set the matching ext flag and upload one key: safemode and leavemode
            // send 1 when turned on and 0 when turned off, while INSIDE_LOCK_ON sends insidelock 0
            // and INSIDE_LOCK_OFF sends 1.
            switch (RecordType.valueFrom(record.getEventID())) {
                case UNLOCK_OBLIQUE:
                    // An unlock with inside-lock set clears the flag and uploads insidelock 1, the
                    // same as INSIDE_LOCK_OFF.
                    if (lock.getExt().isInsideLock()) {
                        lock.getExt().setInsideLock(false);
                        uploadLockState(lock, "insidelock", 1);
                    }
                    // Type 0x67 equals 103, the value operationHandler writes for the unlocks it
                    // logs; only records of this type are also sent to postLogs.
                    if (record.getType() == 0x67) {
                        trace("reporting app unlock operation ...");
                        Services.kdsLockApi.postLogs(lock.getDid(), lock.getDeviceID(),
                                Collections.singletonList(record), null);
                        break;
                    }
                    break;
                case SAFE_MODE_ON:
                    lock.getExt().setSafeMode(true);
                    uploadLockState(lock, "safemode", 1);
                    break;
                case SAFE_MODE_OFF:
                    lock.getExt().setSafeMode(false);
                    uploadLockState(lock, "safemode", 0);
                    break;
                case AWAY_MODE_OFF:
                    lock.getExt().setAwayMode(false);
                    uploadLockState(lock, "leavemode", 0);
                    break;
                case AWAY_MODE_ON:
                    lock.getExt().setAwayMode(true);
                    uploadLockState(lock, "leavemode", 1);
                    break;
                case INSIDE_LOCK_OFF:
                    lock.getExt().setInsideLock(false);
                    uploadLockState(lock, "insidelock", 1);
                    break;
                case INSIDE_LOCK_ON:
                    lock.getExt().setInsideLock(true);
                    uploadLockState(lock, "insidelock", 0);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(byte test, AlfredError error) {
            // nothing to do
        }
    };

    /**
     * Handles operation reports, registered under 0x05 when reportApi is 0. Only frames whose byte
     * 4 is 0x01 are used; byte 6 picks the record kind and the timestamp is read from offset 8.
     */
    public final ResultListener operationHandler = new ResultListener() {

        @Override
        public void onSuccess(byte test, byte[] result) {
            trace("onRecive operation report: %s", CommonUtils.bytesToHex(result));

            if (result[4] != 0x01) {
                return;
            }

            LockDevice device = transport.connection;
            if (device == null) {
                error("Illegal connected device data!");
                return;
            }
            KdsLockRecord record = null;
            // 0x01 builds a lock record, 0x02 an unlock typed by byte 5 read unsigned, 0x10 and
            // 0x11 unlocks of type 11 and 10. Any other byte 6 leaves record null, and that null
            // is what dispatchRecord receives.
            switch (result[6]) {
                case 0x01:
                    record = new KdsLockRecord();
                    record.setEventID(RecordType.LOCK_OBLIQUE.toEventID());
                    record.setTime(LockFrameUtils.readTimestamp(result, 8));
                    break;
                case 0x02:
                    record = new KdsLockRecord();
                    record.setEventID(RecordType.UNLOCK_OBLIQUE.toEventID());
                    record.setType(result[5] & 0xFF);
                    record.setTime(LockFrameUtils.readTimestamp(result, 8));
                    // Byte 5 of 0x08 or 0x67, or byte 7 of 0x67, rewrites the type to 103 (0x67)
                    // and posts this one record through postLogs; e.g. byte 5 = 0x08 ends up
                    // stored as 103, not 8.
                    if (result[5] == 0x08 || result[5] == 0x67 || result[7] == 0x67) {
                        record.setType(103);
                        Services.kdsLockApi.postLogs(device.did, device.deviceId,
                                Collections.singletonList(record), null);
                    }
                    break;
                case 0x10:
                    record = new KdsLockRecord();
                    record.setEventID(RecordType.UNLOCK_OBLIQUE.toEventID());
                    record.setType(11);
                    record.setTime(LockFrameUtils.readTimestamp(result, 8));
                    break;
                case 0x11:
                    record = new KdsLockRecord();
                    record.setEventID(RecordType.UNLOCK_OBLIQUE.toEventID());
                    record.setType(10);
                    record.setTime(LockFrameUtils.readTimestamp(result, 8));
                    break;
            }

            dispatchRecord(device.deviceId, record);
        }

        @Override
        public void onError(byte test, AlfredError error) {
            // nothing to do
        }
    };

    /**
     * reportApi 0 listens for separate operation and alarm reports, every other value for the
     * single record report. onConnected calls it on each connection.
     */
    public final void registerReportHandlers(int reportApi) {
        switch (reportApi) {
            case 0:
                transport.putCallback((byte) 0x05, operationHandler);
                transport.putCallback((byte) 0x07, alarmHandler);
                break;
            default:
                transport.putCallback((byte) 0x1A, recordHandler);
                break;
        }
    }

    /**
     * Posts a one-entry map {key: value} for the lock; nothing is sent when its did is null or
     * empty. No callback is passed to postInfo.
     */
    public final void uploadLockState(KdsLock lock, String key, int value) {
        String did = lock.getDid();
        String deviceId = lock.getDeviceID();
        Map<String, Object> data = Collections.singletonMap(key, value);

        if (TextUtils.isEmpty(did) || data.size() == 0) {
            return;
        }

        Services.kdsLockApi.postInfo(did, deviceId, data, null);
    }

    /**
     * Same checks as sendRequest, but with a caller-given timeout and a CallbackForwarder. The
     * payload must be exactly 16 bytes; otherwise the callback fails at once with
     * REQUEST_ILLEGAL_PARAMETER and nothing is queued.
     */
    public final void sendRequestWithTimeout(byte commandId, byte[] payload, int timeout,
                                             AlfredCallback<byte[], AlfredError> callback) {
        if (payload.length != 16) {
            warn("Illegal payload data!");
            callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            return;
        }

        byte[] cheker = LockFrameUtils.buildRequestFrame(commandId, payload);
        transport.enqueueWrite(commandId, cheker, timeout,
                new CallbackForwarder(callback));
    }

    public final void sendRequest(byte commandId, byte[] payload, AlfredCallback<byte[], AlfredError> callback) {
        if (payload.length != 16) {
            warn("Illegal payload data!");
            callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            return;
        }

        byte[] cheker = LockFrameUtils.buildRequestFrame(commandId, payload);
        // The timeout is fixed at 5000 ms here.
        transport.enqueueWrite(commandId, cheker, 5000L,
                new TimeoutCallbackForwarder(callback));
    }

    /**
     * For commands whose answer arrives as a separate notification. The notify callback is
     * registered under notifyId before the request is written, so a notification that comes back
     * quickly already has a handler.
     */
    public final void sendRequestWithNotify(byte commandId, byte[] payload, RequestCallback callback,
                                            byte notifyId, NotifyCallback notifyCallback) {
        trace("# Request 0x%02X, register notify 0x%02X", commandId, notifyId);

        // register notify callback
        notifyCallback.notifyId = notifyId;
        transport.putCallback(notifyId, notifyCallback);

        // send request
        callback.requestId = notifyId;
        sendRequest(commandId, payload, callback);
    }

    /**
     * Reports REQUSET_NOT_SUPPORTED with a null device; a null listener makes it a no-op. The
     * parameter shadows the connectionListener field.
     */
    public final void failUnsupported(LockConnectionListener connectionListener) {
        if (connectionListener != null) {
            connectionListener.onConnectFailed(null, AlfredError.REQUSET_NOT_SUPPORTED);
        }
    }

    /**
     * Keeps one entry per deviceId among those added here: cleared references and older contexts
     * with the same deviceId are removed before the new one is appended. Only weak references are
     * held, so an unreferenced context can vanish and be pruned later.
     */
    public final void addListener(DeviceContext context) {
        synchronized (listeners) {
            Iterator<WeakReference<DeviceContext>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                DeviceContext existing = iterator.next().get();
                if (existing != null && !TextUtils.equals(existing.deviceId, context.deviceId)) {
                    continue;
                }
                // drop cleared references and any earlier context of the same device
                iterator.remove();
            }
            listeners.add(new WeakReference<>(context));
        }
    }

    public final void onConnected(LockDevice device) {
        // Start connection heartbeat interval
        BleConnectionManager manager = (BleConnectionManager) this;
        // The flag prevents a second Timer on repeated connects; KeepAliveTask first runs after
        // 5000 ms, then every 5000 ms until onDisconnected cancels it.
        if (manager.heartbeatActive) {
            manager.warn("Heartbeat is active, skip!");
        } else {
            manager.heartbeatTimer = new Timer();
            manager.heartbeatTimer.schedule(new KeepAliveTask(manager), 5000L, 5000L);
            manager.trace("Heartbeat started!");
            manager.heartbeatActive = true;
        }

        // set report handler
        registerReportHandlers(device.reportApi);

        synchronized (listeners) {
            Iterator<WeakReference<DeviceContext>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                DeviceContext context = iterator.next().get();
                if (context == null) {
                    iterator.remove();
                    continue;
                }
                if (TextUtils.equals(context.deviceId, device.deviceId)) {
                    context.channel.onConnected(device);
                }
            }
        }
    }

    public final void disconnect() {
        transport.bleClient.disconnect();
    }

    /**
     * True only when a connection record exists, its did equals deviceCode and the BLE client
     * still reports connected; a stale connection field alone is not enough.
     */
    public final boolean isConnectedTo(String deviceCode) {
        LockCommander2 commander = transport;
        LockDevice device = commander.connection;
        return device != null && device.did.equals(deviceCode) && commander.bleClient.isConnected();
    }

    public final boolean isConnected() {
        LockCommander2 commander = transport;
        return commander.connection != null && commander.bleClient.isConnected();
    }

    /**
     * Request side of sendRequestWithNotify: success just logs and calls handleSuccess without
     * passing the response bytes on, while failure calls handleFailure and then unregisters the
     * notify callback stored under requestId.
     */
    public abstract class RequestCallback implements AlfredCallback {
        public byte requestId;

        public abstract void handleSuccess();
        public abstract void handleFailure(AlfredError error);

        @Override
        public final void onSucc(Object o) {
            byte[] result = (byte[]) o;
            trace("# RequestCallback onSucc");
            handleSuccess();
        }

        @Override
        public final void onFail(Object o) {
            AlfredError error = (AlfredError) o;
            trace("# RequestCallback onFail(%s)", error.toDescription());
            handleFailure(error);
            trace("# RequestCallback unregister notify 0x%02X", requestId);
            transport.removeCallback(requestId);
        }
    }

    /**
     * Notify side of sendRequestWithNotify, used once: after handleReceived or handleAbnormal runs
     * it removes itself from notifyId and calls writeFinish with the id it was invoked with, so a
     * later notification under that id finds no handler here.
     */
    public abstract class NotifyCallback implements ResultListener {
        public byte notifyId;

        public abstract void handleReceived(byte[] result);
        public abstract void handleAbnormal(AlfredError error);

        @Override
        public final void onSuccess(byte commandId, byte[] result) {
            trace("# NotifyCallback onRecive(0x%02X, %s)", commandId, CommonUtils.bytesToHex(result));
            handleReceived(result);
            trace("# NotifyCallback unregister notify 0x%02X", notifyId);
            transport.removeCallback(notifyId);
            transport.writeFinish(commandId);
        }

        @Override
        public final void onError(byte commandId, AlfredError error) {
            trace("# NotifyCallback onAbnormal(%s)", error.toDescription());
            handleAbnormal(error);
            trace("# NotifyCallback unregister notify 0x%02X", notifyId);
            transport.removeCallback(notifyId);
            transport.writeFinish(commandId);
        }
    }
}
