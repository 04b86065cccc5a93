/*
 * Builds the 16-byte command payloads for a lock and hands them to the inherited send methods,
 * through one shared instance. Settings go through sendBytes as command 6 with a sub-command byte
 * and a length-prefixed value. Opening, closing and code checks go through sendPacket as command
 * 2, and adding and deleting keys through sendPacketWithTimeout as command 3. Users and schedules
 * use commands 9, 11, 13, 14 and 16. Requests answered by a separate notification (authenticate,
 * checkLockInfo, checkParameterInfo) pair a RequestCallback for the write, which only reports
 * failure, with a NotifyCallback keyed by a response code.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.model.AlfredError;

import java.util.Arrays;
import java.util.Timer;

public final class BleConnectionManager extends BaseLockDevice {
    /**
     * Declared volatile so the double-checked lock in getInstance hands other threads a fully
     * constructed manager.
     */
    public static volatile BleConnectionManager instance;
    public boolean heartbeatActive;

    public byte[] keepAlivePayload = {-1};
    public Timer heartbeatTimer;

    public static BleConnectionManager getInstance() {
        // The unlocked check skips synchronization once the manager exists; the second check,
        // under the class lock, stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (BleConnectionManager.class) {
                if (instance == null) {
                    instance = new BleConnectionManager();
                }
            }
        }
        return instance;
    }

    /* --- COMMANDS --- */

    public final void authenticate(byte[] keyA, final AlfredCallback<byte[], AlfredError> listener) {
        debug("Authentication request ...");

        // keyA is left-aligned in a zero-filled 16-byte block: a 6-byte key fills bytes 0 to 5 and
        // bytes 6 to 15 stay 0, while a key over 16 bytes makes arraycopy throw.
        byte[] payload = new byte[16];
        Arrays.fill(payload, (byte) 0x00);
        System.arraycopy(keyA, 0, payload, 0, keyA.length);

        // Command 1 goes out and the answer is awaited as response code 8. handleSuccess is empty
        // because the result arrives only with that notification, which AuthResponseCallback turns
        // into onSucc or onFail.
        sendRequestWithNotify((byte) 1, payload, new RequestCallback() {
            @Override
            public final void handleFailure(AlfredError error) {
                if (listener != null) {
                    listener.onFail(error);
                }
            }

            @Override
            public final void handleSuccess() {

            }
        }, (byte) 8, new AuthResponseCallback(this, listener));
    }

    public final void openLock(String pinCode, AlfredCallback<byte[], AlfredError> listener) {
        debug("Opening lock with PIN-Codes %s ...", "******");

        // Goes out as a command-2 packet, so pinCode encoded in the platform default charset must
        // fit in 12 bytes.
        sendPacket((byte) 0, (byte) 1, pinCode.getBytes(), listener);
    }

    public final void openLock(AlfredCallback<byte[], AlfredError> listener) {
        debug("Opening lock ...");
        // With no value, the length byte payload[3] stays 0.
        sendPacket((byte) 0, (byte) 4, null, listener);
    }

    public final void closeLock(AlfredCallback<byte[], AlfredError> listener) {
        debug("Closing lock ...");
        // Differs from openLock() only in the type byte, 1 instead of 0.
        sendPacket((byte) 1, (byte) 4, null, listener);
    }

    /**
     * Command-2 packet with sub 2: the lock checks the administrator code and does not open.
     */
    public final void checkAdminCodes(String code, AlfredCallback<byte[], AlfredError> listener) {
        debug("Checking administrator codes %s ...", "******");
        sendPacket((byte) 0, (byte) 2, code.getBytes(), listener);
    }

    /**
     * Adds the code as a PIN (key type 1) at the given index, the way addLockCode does.
     */
    public final void addAdminCode(String code, int codeIndex, AlfredCallback<byte[], AlfredError> listener) {
        debug("Add administrator code (userID %d) ...", codeIndex);
        // A timeout of -1 is not positive, so sendPacketWithTimeout uses plain sendRequest.
        sendPacketWithTimeout((byte) 1, (byte) 1, (byte) codeIndex, code.getBytes(), -1, listener);
    }

    public final void setLanguage(String language, AlfredCallback<byte[], AlfredError> callback) {
        debug("Set language " + language);
        // The string is encoded in the platform default charset and must fit in the 14 bytes that
        // sendBytes leaves for a value.
        sendBytes((byte) 1, language.getBytes(), callback);
    }

    public final void setVoice(int voice, AlfredCallback<byte[], AlfredError> callback) {
        debug("Set voice " + voice);
        // Only the low 8 bits of voice are sent, so 258 goes out as 2.
        sendBytes((byte) 2, new byte[]{(byte) voice}, callback);
    }

    /**
     * The lock takes the manual-lock flag, so auto lock goes out inverted.
     */
    public final void setManualLock(boolean autoLock, AlfredCallback<byte[], AlfredError> callback) {
        debug("Set auto lock " + autoLock);
        sendBytes((byte) 4, new byte[]{(byte) (autoLock ? 0 : 1)}, callback);
    }

    public final void setBacklock(boolean enable, AlfredCallback<byte[], AlfredError> callback) {
        debug("Set inside dead lock " + enable);
        sendBytes((byte) 5, new byte[]{(byte) (enable ? 1 : 0)}, callback);
    }

    public final void setAwayMode(boolean enable, AlfredCallback<byte[], AlfredError> callback) {
        debug("Set away mode " + enable);
        // As with setManualLock, the flag goes out inverted: enable sends 0 and disable sends 1.
        sendBytes((byte) 6, new byte[]{(byte) (enable ? 0 : 1)}, callback);
    }

    public final void setReportApi(int reportApi) {
        // The value is stored on the current connection before the handlers are registered, so a
        // connection must already be set when this is called.
        transport.connection.reportApi = reportApi;
        registerReportHandlers(reportApi);
    }

    /**
     * Connects with the given listener in place of the manager's own, so no authentication
     * follows: a firmware update reconnects this way to read the new revisions.
     */
    public final void connect(LockDevice device, LockConnectionListener listener) {
        transport.connection = device;
        transport.connectionListener = listener;
        // The data listener is attached only when the client accepts the connect call; the
        // connection and listener fields are replaced either way.
        if (transport.bleClient.connect(device.getBluetoothDevice(), transport.gattListener)) {
            transport.bleClient.listener = transport.dataListener;
        }
    }

    public final boolean isUpdateMode() {
        return transport.isUpdateMode();
    }

    public final void setTime(long timestamp, AlfredCallback<byte[], AlfredError> callback) {
        debug("Set time seconds " + timestamp);
        // The four timestamp bytes become a sub-command 3 value, giving a payload of {3, 4, t0,
        // t1, t2, t3, 0, ...}.
        byte[] bytes = new byte[4];
        Arrays.fill(bytes, (byte) 0);
        System.arraycopy(LockFrameUtils.toTimestampBytes(timestamp), 0, bytes, 0, 4);
        sendBytes((byte) 3, bytes, callback);
    }

    public final void setPowerSaveMode(boolean enable, AlfredCallback<byte[], AlfredError> callback) {
        debug("Set power save mode " + enable);
        sendBytes((byte) 7, new byte[]{(byte) (enable ? 1 : 0)}, callback);
    }

    public final void checkLockInfo(final AlfredCallback<byte[], AlfredError> listener) {
        debug("Checking lock base infomartion ...");
        byte[] payload = new byte[16];
        Arrays.fill(payload, (byte) 0x00);
        // Request byte 1 goes out under command 18. The reply comes back as response code 18, and
        // its bytes go to the listener unparsed.
        payload[0] = 1;
        sendRequestWithNotify((byte) 18, payload, new RequestCallback() {
            @Override
            public final void handleSuccess() {

            }

            @Override
            public final void handleFailure(AlfredError error) {
                if (listener != null) {
                    listener.onFail(error);
                }
            }
        }, (byte) 18, new NotifyCallback() {
            @Override
            public final void handleReceived(byte[] receivedData) {
                if (listener != null) {
                    listener.onSucc(receivedData);
                }
            }

            @Override
            public final void handleAbnormal(AlfredError error) {
                if (listener != null) {
                    listener.onFail(error);
                }
            }
        });
    }

    public final void checkParameterInfo(final AlfredCallback callback) {
        debug("Checking lock parameter %d infomartion ...", -125);
        byte[] pay = new byte[16];
        Arrays.fill(pay, (byte) 0x00);
        // -125 is stored as 0x83 in byte 0 of a command-23 request; ParameterInfoCallback stores a
        // reply under the same value.
        pay[0] = (byte) -125;
        sendRequestWithNotify((byte) 23, pay, new RequestCallback() {
            @Override
            public final void handleFailure(AlfredError error) {
                if (callback != null) callback.onFail(error);
            }

            @Override
            public final void handleSuccess() {

            }
        }, (byte) 23, new NotifyCallback() {
            @Override
            public final void handleAbnormal(AlfredError error) {
                if (callback != null) callback.onFail(error);
            }

            @Override
            public final void handleReceived(byte[] receivedData) {
                if (callback != null) callback.onSucc(receivedData);
            }
        });
    }

    public final void readByUuid(String uuid, AlfredCallback<byte[], AlfredError> callback) {
        // An empty or null UUID fails at once through callback with no null check, so callback
        // must be non-null here.
        if (TextUtils.isEmpty(uuid)) {
            warn("Illegal UUID!");
            callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            return;
        }

        SyncCallbackAdapter readCallback = new SyncCallbackAdapter(callback);
        transport.verbose("Adding READ-Task for %s", uuid);
        transport.addTask(transport.new LockTask(0, uuid, readCallback));
    }

    public final void addLockCode(int keyType, int codeIndex, String code, int timeout, AlfredCallback<byte[], AlfredError> listener) {
        debug("Add lock code (userID %d, codes \"%s\", timeout %d) ...", codeIndex, "******", timeout);

        // A null or empty code sends no value and leaves the length byte 0; a positive timeout
        // switches the send to sendRequestWithTimeout.
        sendPacketWithTimeout((byte) 1, (byte) keyType, (byte) codeIndex, TextUtils.isEmpty(code) ? null : code.getBytes(), timeout, listener);
    }

    public final void setLockUser(int lockType, int keyType, int codeIndex, AlfredCallback<byte[], AlfredError> listener) {
        debug("Set lock user {type: 0x%02X}, key {type: 0x%02X, id: %d} ...", lockType, keyType, codeIndex);

        // The arguments are laid out as {keyType, codeIndex, lockType}, which is not the parameter
        // order.
        byte[] payload = new byte[16];
        Arrays.fill(payload, (byte) 0x00);
        payload[0] = (byte) keyType;
        payload[1] = (byte) codeIndex;
        payload[2] = (byte) lockType;
        sendRequest((byte) 9, payload, listener);
    }

    public final void deleteLockCode(int keyType, int codeIndex, AlfredCallback<byte[], AlfredError> listener) {
        debug("Delete lock code (type " + keyType + ", userID " + codeIndex + ") ...");
        sendPacketWithTimeout((byte) 3, (byte) keyType, (byte) codeIndex, null, -1, listener);
    }

    public final void setLockSchedule(Schedule schedule, int lockCodeType, int keyType, int codeIndex, AlfredCallback<byte[], AlfredError> listener) {
        debug("Set lock schedule {%d, %s}, key {type: 0x%02X, id: %d} ...",
                lockCodeType, schedule.getScheduleString(), keyType, codeIndex);

        int cmd;
        byte[] payload = new byte[16];
        payload[0] = (byte) lockCodeType;
        // Weekly schedules use command 11 with {lockCodeType, keyType, codeIndex, weekday mask,
        // start hour, start minute, end hour, end minute}.
        if (schedule.getType() == Schedule.TYPE_WEEKLY) {
            cmd = 11;
            payload[1] = (byte) keyType;
            payload[2] = (byte) codeIndex;
            payload[3] = schedule.getWeekdaysMask();
            // Times are split on ':' and parsed as bytes, so "08:30" gives 8 and 30. A value
            // without a colon, or with parts that are not numbers, throws instead of failing the
            // listener.
            String[] startTime = schedule.getStart().split(":");
            payload[4] = Byte.parseByte(startTime[0]);
            payload[5] = Byte.parseByte(startTime[1]);
            String[] endTime = schedule.getEnd().split(":");
            payload[6] = Byte.parseByte(endTime[0]);
            payload[7] = Byte.parseByte(endTime[1]);
        } else if (schedule.getType() == Schedule.TYPE_PERIOD) {
            // Period schedules use command 14 and reverse the order to codeIndex then keyType,
            // followed by two 4-byte timestamps at offsets 3 and 7.
            cmd = 14;
            payload[1] = (byte) codeIndex;
            payload[2] = (byte) keyType;
            // Start and end are parsed as UTC seconds and shifted by the zone's raw offset. For
            // UTC+8 the offset is 28,800,000 ms, so 28,800 s is added and 1,000,000,000 goes out
            // as 1,000,028,800. getRawOffset leaves out daylight saving.
            long timeDiff = (schedule.getTimeZone().getRawOffset()) / 1000;
            trace("# Lock TimeZone offset seconds: " + timeDiff);

            long startTimestamp = Long.parseLong(schedule.getStart());
            trace("# Start time: %d (UTC time: %d)", startTimestamp + timeDiff, startTimestamp);

            System.arraycopy(LockFrameUtils.toTimestampBytes(startTimestamp + timeDiff), 0, payload, 3, 4);

            long endTimestamp = Long.parseLong(schedule.getEnd());
            trace("# End time: %d (UTC time: %d)", endTimestamp + timeDiff, endTimestamp);
            System.arraycopy(LockFrameUtils.toTimestampBytes(endTimestamp + timeDiff), 0, payload, 7, 4);
        } else {
            // Any other schedule type fails through listener with no null check, so listener must
            // be non-null.
            listener.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            return;
        }

        sendRequest((byte) cmd, payload, listener);
    }

    public final void deleteLockSchedule(int lockCodeType, int codeIndex, int keyType, AlfredCallback<byte[], AlfredError> listener) {
        debug("Delete lock schedule {scheduleType: 0x%02X, id: %d, codeType: %d} ...", lockCodeType, codeIndex, keyType);

        byte[] payload = new byte[16];
        // This payload starts with codeIndex and then keyType, the reverse of the weekly set
        // command.
        payload[0] = (byte) codeIndex;
        payload[1] = (byte) keyType;

        int cmd;
        // Only code types 2 and 3 map to a delete command (13 and 16). Other types fail through
        // listener, which must then be non-null.
        if (lockCodeType == 2) {
            cmd = 13;
        } else if (lockCodeType == 3) {
            cmd = 16;
        } else {
            listener.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            return;
        }
        sendRequest((byte) cmd, payload, listener);
    }

    public final void enableNotify() {
        // Writes the single byte 1 to the characteristic chosen by the connection's platform;
        // other platforms get no write.
        switch (transport.connection.platform) {
            case TI:
                byte[] value1 = {0x01};
                transport.bleClient.transfer("f000ffd1-0451-4000-b000-000000000000", value1);
                break;
            case Cypress:
                byte[] value2 = {0x01};
                transport.bleClient.transfer("00002a06-0000-1000-8000-00805f9b34fb", value2);
                break;
            default:
                break;
        }
    }

    public final void sendBytes(byte cmd, byte[] value, AlfredCallback<byte[], AlfredError> listener) {
        // The layout is {cmd, length, value..., 0...}, so setVoice(3) gives {2, 1, 3, 0, ...}. The
        // value may take at most 14 bytes, and the whole block goes out as command 6.
        byte[] payload = new byte[16];
        Arrays.fill(payload, (byte) 0x00);
        payload[0] = cmd;
        payload[1] = (byte) value.length;
        System.arraycopy(value, 0, payload, 2, value.length);
        sendRequest((byte) 6, payload, listener);
    }

    public final void sendPacket(byte type, byte dataSub, byte[] value, AlfredCallback listener) {
        // The layout is {type, sub, 0, length, value..., 0...}. The value may take at most 12
        // bytes, a null value leaves the length at 0, and the block goes out as command 2.
        byte[] payload = new byte[16];
        Arrays.fill(payload, (byte) 0x00);
        payload[0] = type;
        payload[1] = dataSub;
        payload[2] = 0x00;
        if (value != null) {
            payload[3] = (byte) value.length;
            System.arraycopy(value, 0, payload, 4, value.length);
        }
        sendRequest((byte) 2, payload, listener);
    }

    public final void sendPacketWithTimeout(byte type, byte dataSub, byte byte4, byte[] value, int timeout, AlfredCallback<byte[], AlfredError> listener) {
        byte[] payload = new byte[16];
        Arrays.fill(payload, (byte) 0x00);
        payload[0] = type;
        payload[1] = dataSub;
        // Unlike sendPacket, byte 2 carries a caller value: the key index for adds and deletes.
        // The block goes out as command 3.
        payload[2] = byte4;
        if (value != null) {
            payload[3] = (byte) value.length;
            System.arraycopy(value, 0, payload, 4, value.length);
        }

        // Only a positive timeout uses the timed send; 0 and -1 both take sendRequest.
        if (timeout > 0) {
            sendRequestWithTimeout((byte) 3, payload, timeout, listener);
        } else {
            sendRequest((byte) 3, payload, listener);
        }
    }

    public final void sendResetCommands() {
        transport.removeCallback((byte) 12);
        transport.removeCallback((byte) 15);
        transport.writeFinish((byte) 12);
    }
}
