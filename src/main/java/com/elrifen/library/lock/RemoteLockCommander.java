/*
 * Controls a lock reached through a gateway. getRemoteState sends an HTTP status query, while
 * every other request builds a fixed 16-byte frame and sends it through the base class helpers,
 * wrapping the caller's callback in a FetchLockTask. Each public method first calls checkDevice
 * and returns at once when it reports true. Invalid input is reported as onError(-1,
 * REQUEST_ILLEGAL_PARAMETER) unless the callback is null, in which case the call ends without any
 * report.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.ILockRemoteManager;
import com.elrifen.library.INetCallback;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.Services;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.api.DeviceInfoApi;
import com.elrifen.library.api.DeviceStatusCallback;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.core.net.model.DeviceStatusRequest;
import com.elrifen.library.core.net.model.DeviceStatusResponse;
import com.elrifen.library.core.net.model.DoorLockStatus;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.model.LockRemoteState;
import com.elrifen.library.util.CommonUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteLockCommander extends KdsLockCommandBase implements ILockRemoteManager {

    public RemoteLockCommander(Gateway gateway, String did, DeviceType type) {
        // The lock is looked up by type and ID and cast to KdsLock, so the repository entry for
        // that ID must be a KdsLock or the constructor throws ClassCastException.
        super(gateway, (KdsLock) DeviceRepositoryProxy.getInstance().getDevice(type, did));
    }

    @Override
    public AlfredBridge getParentDevice() {
        return DeviceRepositoryProxy.getInstance().repository.getBridge(gateway.getDeviceID());
    }

    @Override
    public AlfredLock getAccessDevice() {
        return findLock();
    }

    @Override
    public void getRemoteState(INetCallback<LockRemoteState> callback) {
        if (checkDevice(callback)) return;

        // The request nests the lock inside its gateway: a devs list with one gateway entry whose
        // child list holds only this lock.
        DeviceStatusRequest lockReq = new DeviceStatusRequest(lock.getDeviceID(), lock.getType());
        DeviceStatusRequest gatewayReq = new DeviceStatusRequest(gateway.getDeviceID(), gateway.getType(), Collections.singletonList(lockReq));

        DeviceInfoApi api = Services.deviceInfoApi;
        List<DeviceStatusRequest> devices = Collections.singletonList(gatewayReq);
        ApiCallback<DeviceStatusResponse> statusCallback = new ApiCallback<DeviceStatusResponse>() {
            @Override
            public void onSucc(DeviceStatusResponse ret) {
                // A null or empty device list is reported as REQUEST_FAILED, and a first entry
                // that does not parse as DoorLockStatus is reported as RESPONSE_ILLEGAL_FORMAT.
                if (ret.getDevices() != null && ret.getDevices().size() != 0) {
                    // Only the first device in the response is read, which matches the single
                    // gateway entry sent.
                    DoorLockStatus status = ret.getDevice(0, DoorLockStatus.class);
                    if (status != null) {
                        LockRemoteState state = new LockRemoteState();
                        state.setDeviceID(status.getDeviceID());
                        state.setDeviceType(status.getDeviceType());
                        state.setOnline(status.isOnline());
                        state.setStatus(status.getLockStatus());
                        state.setBleSignal(status.getBleSignal());
                        state.setBleSignalTime(status.getBleSignalTime());
                        if (callback != null) {
                            callback.onSuccess(state);
                        }
                    } else {
                        if (null == callback) return;
                        callback.onError(-1, AlfredError.RESPONSE_ILLEGAL_FORMAT.toDescription());
                    }
                } else {
                    if (null == callback) return;
                    callback.onError(-1, AlfredError.REQUEST_FAILED.toDescription());
                }
            }

            @Override
            public void onFail(CloudError error) {
                if (null == callback) return;
                // The cloud's own code and message are passed through instead of -1.
                callback.onError(error.getCode(), error.getMsg());
            }
        };
        JSONObject body = new JSONObject();
        // If building the devs array throws JSONException, it is ignored and the request still
        // goes out with a body that lacks devs.
        try {
            body.put("devs", api.toStatusJson(devices));
        } catch (JSONException ignored) {
        }
        String url = api.resolveUrl("/v2/devstatus");
        ((PostRequest) ((PostRequest) new PostRequest<>(url).tag(api)).upJson(api.wrapRequest(body)))
                .execute(new DeviceStatusCallback(statusCallback));
    }

    @Override
    public void getLockCodes(INetCallback<AlfredLock> callback, AlfredLock.CodeType type) {
        if (checkDevice(callback)) return;

        // Frames are zero-filled, so any byte that is not set below goes to the lock as 0.
        final byte[] data = new byte[16];
        Arrays.fill(data, (byte) 0x00);
        // Byte 0 carries the numeric code type that KdsLockKey maps from the public enum.
        data[0] = (byte) KdsLockKey.getCodeType(type);

        byte command = (byte) 0x11;
        // ML2 devices take a different command, with bytes 1 to 3 also set; other locks use 0x11
        // with only the type byte.
        if (lock.isDeviceML2()) {
            command = (byte) 0x1C;
            data[1] = (byte) 0x01;
            data[2] = (byte) 0xFE;
            data[3] = (byte) 0x14;
        }
        sendCommand(command, data, new FetchLockTask(callback));
    }

    @Override
    public <V> void setConfig(INetCallback<AlfredLock> callback, AlfredLock.RequestConfig config, V... value) {
        if (checkDevice(callback)) return;

        // A null or empty value array is rejected before the switch, and only value[0] is ever
        // read.
        boolean illegal = value == null || value.length == 0;
        if (!illegal) {
            switch (config) {
                case LANGUAGE:
                    illegal = !(value[0] instanceof AlfredLockInfo.Language);
                    if (!illegal) {
                        // The language goes to the lock as the bytes of its enum constant name,
                        // not as a numeric code.
                        sendDataCommand((byte) 0x01, ((AlfredLockInfo.Language) value[0]).name().getBytes(), callback);
                    }
                    break;
                case VOICE:
                    illegal = !(value[0] instanceof AlfredLockInfo.Voice);
                    if (!illegal) {
                        sendDataCommand((byte) 0x02, new byte[]{(byte) (((AlfredLockInfo.Voice) value[0]).toCode())}, callback);
                    }
                    break;
                case LOCK_TIME:
                    // Timestamps below 946684800 are rejected along with non-Long values. A valid
                    // one is written as four bytes into a 4-byte buffer.
                    illegal = !(value[0] instanceof Long) || (Long) value[0] < 946684800L;
                    if (!illegal) {
                        final byte[] data = new byte[4];
                        Arrays.fill(data, (byte) 0x00);
                        System.arraycopy(LockFrameUtils.toTimestampBytes((Long) value[0]), 0, data, 0, 4);
                        sendDataCommand((byte) 0x03, data, callback);
                    }
                    break;
                case AUTO_LOCK:
                    illegal = !(value[0] instanceof Boolean);
                    if (!illegal) {
                        // The flag is inverted for the lock: true sends 0 and false sends 1.
                        // AWAY_MODE below does the same, while INSIDE_DEAD_LOCK and POWER_SAVE
                        // send true as 1.
                        sendDataCommand((byte) 0x04, new byte[]{(byte) (!(Boolean) value[0] ? 1 : 0)}, callback);
                    }
                    break;
                case INSIDE_DEAD_LOCK:
                    illegal = !(value[0] instanceof Boolean);
                    if (!illegal) {
                        sendDataCommand((byte) 0x05, new byte[]{(byte) (((Boolean) value[0]) ? 1 : 0)}, callback);
                    }
                    break;
                case AWAY_MODE:
                    illegal = !(value[0] instanceof Boolean);
                    if (!illegal) {
                        sendDataCommand((byte) 0x06, new byte[]{(byte) (!(Boolean) value[0] ? 1 : 0)}, callback);
                    }
                    break;
                case POWER_SAVE:
                    illegal = !(value[0] instanceof Boolean);
                    if (!illegal) {
                        sendDataCommand((byte) 0x07, new byte[]{(byte) (((Boolean) value[0]) ? 1 : 0)}, callback);
                    }
                    break;
                default:
                    // Any other config is treated as an illegal request.
                    illegal = true;
                    break;
            }
        }
        if (illegal) {
            if (null == callback) return;
            callback.onError(-1, AlfredError.REQUEST_ILLEGAL_PARAMETER.toDescription());
        }
    }

    @Override
    public void setOperation(final INetCallback<AlfredLock> callback, final AlfredLock.Operation operation) {
        if (checkDevice(callback)) return;

        final byte[] data = new byte[16];
        Arrays.fill(data, (byte) 0x00);
        // Only UNLOCK sends 0; every other operation sends 1.
        data[0] = (byte) (operation == AlfredLock.Operation.UNLOCK ? 0x00 : 0x01);
        data[1] = 0x04; // RemoteType
        sendCommand((byte) 0x02, data, new FetchLockTask(callback));
    }

    @Override
    public void setOperation(final INetCallback<AlfredLock> callback, final String code) {
        if (checkDevice(callback)) return;

        // The code is checked with isSafeCode before any frame is built.
        if (!LockFrameUtils.isSafeCode(code)) {
            if (null == callback) return;
            callback.onError(-1, AlfredError.REQUEST_ILLEGAL_PARAMETER.toDescription());
        } else {
            final byte[] keys = code.getBytes();
            final byte[] data = new byte[16];
            Arrays.fill(data, (byte) 0x00);
            data[0] = 0x00; // ScreenKey父指令
            data[1] = 0x01; // ScreenKey子指令
            data[2] = 0x00;
            // Byte 3 holds the code length and the code bytes start at byte 4; for "1234", byte 3
            // is 4 and bytes 4 to 7 are the characters. The code must fit in the 12 bytes after
            // offset 4, or arraycopy throws IndexOutOfBoundsException.
            data[3] = (byte) keys.length;
            System.arraycopy(keys, 0, data, 4, keys.length);
            sendCommand((byte) 0x02, data, new FetchLockTask(callback));
        }
    }

    @Override
    public void syncRecords(final INetCallback<AlfredLock> callback) {
        if (checkDevice(callback)) return;

        final byte[] payload = new byte[16];
        Arrays.fill(payload, (byte) 0x00);
        byte command;
        if (lock.isDeviceML2()) {
            command = (byte) 0x19;
            payload[0] = 0x01;
            payload[1] = 0x03;
            // On ML2 the payload carries two shorts, 0 in bytes 2 and 3 and 19 in bytes 4 and 5,
            // each written by CommonUtils.shortToBytes.
            System.arraycopy(CommonUtils.shortToBytes((short) 0), 0, payload, 2, 2);
            System.arraycopy(CommonUtils.shortToBytes((short) 19), 0, payload, 4, 2);
        } else {
            command = (byte) 0x04;
            payload[0] = 0x00; // 非USR指令
            payload[1] = 0x13; // 历史记录
        }
        FetchLockTask task = new FetchLockTask(callback);
        // Unlike the other methods, this one builds the frame itself and submits a
        // TransparentCommand with the fixed value 45000L instead of calling sendCommand.
        submitTask(new TransparentCommand(command, FrameBuilder.buildFrame(command, payload), 45000L, task));
    }

    @Override
    public void setLockCodeSchedule(INetCallback<AlfredLock> callback, AlfredLock.CodeType type, int keyId, long startTimestamp, long endTimestamp) {
        if (checkDevice(callback)) return;

        final byte[] data = new byte[16];
        Arrays.fill(data, (byte) 0x00);
        // keyId is cast to byte and keeps only its low 8 bits, so 256 is sent as 0. The weekly
        // overload below puts the code type before keyId, the reverse of this layout.
        data[1] = (byte) keyId;
        data[2] = (byte) KdsLockKey.getCodeType(type);
        // The offset is the lock time zone's raw offset converted from milliseconds to seconds;
        // for example 28800000 ms becomes 28800, so a start of 1000 is written as 29800.
        long deltaOffset = lock.getExt().getTimeZone().getRawOffset() / 1000;
        debug("# Lock TimeZone offset seconds: %d", deltaOffset);
        debug("# Start time: %d (UTC time: %d)", startTimestamp + deltaOffset, startTimestamp);
        // Start goes into bytes 3 to 6 and end into bytes 7 to 10, both shifted into the lock's
        // local time.
        System.arraycopy(LockFrameUtils.toTimestampBytes(startTimestamp + deltaOffset), 0, data, 3, 4);
        debug("# End time: %d (UTC time: %d)", endTimestamp + deltaOffset, endTimestamp);
        System.arraycopy(LockFrameUtils.toTimestampBytes(endTimestamp + deltaOffset), 0, data, 7, 4);
        sendCommand((byte) 0x0E, data, new FetchLockTask(callback));
    }

    @Override
    public void setLockCodeSchedule(INetCallback<AlfredLock> callback, AlfredLock.CodeType type, int keyId, String start, String end, boolean[] cycles) {
        if (checkDevice(callback)) return;

        final byte[] data = new byte[16];
        Arrays.fill(data, (byte) 0x00);
        data[1] = (byte) KdsLockKey.getCodeType(type);
        data[2] = (byte) keyId;
        // The weekday flags are folded into one mask byte by Schedule.getWeekdaysMask.
        data[3] = Schedule.getWeekdaysMask(cycles);
        // Times must be "H:M" strings of decimal numbers; "08:30" gives 8 and 30. A string with no
        // colon throws ArrayIndexOutOfBoundsException, and text that is not a number, or is
        // outside the byte range, throws NumberFormatException.
        String[] startHM = start.split(":");
        data[4] = Byte.parseByte(startHM[0]);
        data[5] = Byte.parseByte(startHM[1]);
        String[] endHM = end.split(":");
        data[6] = Byte.parseByte(endHM[0]);
        data[7] = Byte.parseByte(endHM[1]);
        sendCommand((byte) 0x0B, data, new FetchLockTask(callback));
    }

    @Override
    public void deleteLockCodeSchedule(INetCallback<AlfredLock> callback, AlfredLock.CodeType type, int id) {
        if (checkDevice(callback)) return;

        // The key must already be known locally, since its schedule type and schedule ID are taken
        // from the stored key, not from the caller.
        KdsLockKey key = lock.pickUpKey(KdsLockKey.getSourceType(type), id);
        if (key == null) {
            if (null == callback) return;
            callback.onError(-1, AlfredError.REQUEST_ILLEGAL_PARAMETER.toDescription());
            return;
        }
        byte command;
        // Schedule type 2 maps to command 0x0D and type 3 to 0x10; any other type, including a key
        // with no schedule, is rejected.
        if (key.getScheduleType() == 2) {
            command = (byte) 0x0D;
        } else if (key.getScheduleType() == 3) {
            command = (byte) 0x10;
        } else {
            if (null == callback) return;
            callback.onError(-1, AlfredError.REQUEST_ILLEGAL_PARAMETER.toDescription());
            return;
        }

        final byte[] data = new byte[16];
        Arrays.fill(data, (byte) 0x00);
        // The lock addresses the schedule by its own schedule ID, not by the key ID the caller
        // passed.
        data[0] = (byte) key.getScheduleID();
        data[1] = (byte) KdsLockKey.getCodeType(type);
        sendCommand(command, data, new FetchLockTask(callback));
    }

    @Override
    public void deleteLockCode(INetCallback<AlfredLock> callback, AlfredLock.CodeType type, int id) {
        if (checkDevice(callback)) return;

        // Deleting sends no code bytes, only the type and the ID.
        sendParamCommand((byte) 0x03, (byte) KdsLockKey.getCodeType(type), (byte) id, null, callback);
    }

    @Override
    public void addLockCode(INetCallback<AlfredLock> callback, AlfredLock.CodeType type, int id, String code) {
        if (checkDevice(callback)) return;

        // An empty or null code is sent as null data instead of an empty array.
        sendParamCommand((byte) 0x01, (byte) KdsLockKey.getCodeType(type), (byte) id, TextUtils.isEmpty(code) ? null : code.getBytes(), callback);
    }
}
