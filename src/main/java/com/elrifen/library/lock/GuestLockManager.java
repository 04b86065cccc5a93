/*
 * Exposes the guest-facing lock operations for one device (connect, read config, list and add
 * codes, set and clear schedules, delete codes, open, sync records) on top of KdsLockManager.
 * Every operation first calls checkAndFail, which reports a busy or unconnected state through the
 * callback and stops the call. Otherwise it hands a task and its arguments to execute or
 * executeWithResult and then calls the no-argument execute(). Deletions rely on the cached key
 * list. When the key is missing or the cache may be incomplete, they go through inquireKeys with
 * the delete task instead of running it directly.
 */
package com.elrifen.library.lock;

import com.elrifen.library.IGuestLockManager;
import com.elrifen.library.ILockConnecter.IConnectCallback;
import com.elrifen.library.ILockConnecter.INotifyCallback;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.AlfredLockModel;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock.CodeType;
import com.elrifen.library.model.AlfredLock.Operation;
import com.elrifen.library.model.AlfredLockCode;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.AlfredLockRecord;
import com.elrifen.library.model.VerifyLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * 门锁Access密码访问类
 */
public final class GuestLockManager extends KdsLockManager implements IGuestLockManager {
    public GuestLockManager(String deviceId, String deviceName, TimeZone timezone,
                     String cipher, VerifyLevel level, IConnectCallback callback, INotifyCallback notifyCallback) {
        super(deviceId, deviceName, timezone, cipher, level, callback, notifyCallback);
    }

    @Override
    public void access() {
        AlfredError error = AlfredError.NONE_ERROR;
        // Only one connect may be pending. A second access() reports CONNECTION_BUSYING through
        // onConnectFailed with a null lock, and is silently dropped if connectCallback is null.
        if (pendingConnect != null) {
            error = AlfredError.CONNECTION_BUSYING;
        }
        if (error != AlfredError.NONE_ERROR) {
            if (connectCallback != null) {
                connectCallback.onConnectFailed(null, error);
            }
        } else {
            // ThreadedTask.start runs connectTask on a new thread, so access() returns before the
            // connection attempt finishes.
            pendingConnect = new ThreadedTask<>(connectTask, new ConnectCallback(this));
            pendingConnect.start();
        }
    }

    /**
     * Fails the callback while a task is pending or this lock is not the connected one.
     */
    public final <T> boolean checkAndFail(AlfredCallback<T, AlfredError> callback) {
        if (rejectIfBusy(callback))
            return true;
        // Any result other than NONE_ERROR is passed to the callback if there is one. The method
        // then returns true so the caller stops before touching a task.
        AlfredError error = checkConnection(deviceId, true);
        if (error != AlfredError.NONE_ERROR && callback != null)
            callback.onFail(error);
        return error != AlfredError.NONE_ERROR;
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public VerifyLevel getLevel() {
        return verifyLevel;
    }

    @Override
    public void setLevel(VerifyLevel level) {
        this.verifyLevel = level;
    }

    @Override
    public boolean isConnected() {
        // Uses the same connection check as checkAndFail, so an operation guarded there fails
        // exactly when this returns false.
        return checkConnection(deviceId, true) == AlfredError.NONE_ERROR;
    }

    @Override
    public void getConfig(AlfredCallback<AlfredLockInfo, AlfredError> callback, boolean sync) {
        if (checkAndFail(callback))
            return;
        // The fresh AlfredLockInfo is the result object handed to the callback, and sync is passed
        // through as the task argument.
        executeWithResult(readLockStateTask, new AlfredLockInfo(), callback, sync);
        execute();
    }

    @Override
    public void getLockCodes(AlfredCallback<List<AlfredLockCode>, AlfredError> callback, CodeType codeType) {
        if (checkAndFail(callback))
            return;
        // The public CodeType is mapped to the lock's numeric type by KdsLockKey.getCodeType
        // before it reaches checkKeysTask.
        executeWithResult(checkKeysTask, new ArrayList<AlfredLockCode>(), callback, KdsLockKey.getCodeType(codeType));
        execute();
    }

    @Override
    public void setOperation(AlfredCallback<Void, AlfredError> callback, Operation operation) {
        if (checkAndFail(callback))
            return;
        execute(operateLockTask, callback, operation);
        execute();
    }

    @Override
    public void addLockCode(AlfredCallback<AlfredLockCode, AlfredError> callback, CodeType codeType, int codeIndex, String code) {
        if (checkAndFail(callback))
            return;
        // Keypad codes get 5000 and must pass isSafeCode. Fingerprint and access card get 30 *
        // 1000 = 30000. Any other CodeType fails with REQUEST_ILLEGAL_PARAMETER before a task is
        // started.
        int timeout;
        switch (codeType) {
            case KEYPAD:
                timeout = 5000;
                if (!LockFrameUtils.isSafeCode(code)) {
                    if (callback != null)
                        callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
                    return;
                }
                break;
            case FINGERPRINT:
            case ACCESS_CARD:
                timeout = 30 * 1000;
                break;
            default:
                if (callback != null)
                    callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
                return;
        }
        // Every task argument is passed as a String, in the order type, timeout, index, code. For
        // example, FINGERPRINT at index 3 sends the mapped type, "30000", "3", and the code as
        // given.
        executeWithResult(addLockCodeTask,
                new AlfredLockCode(codeType, codeIndex), callback,
                String.valueOf(KdsLockKey.getCodeType(codeType)), String.valueOf(timeout), String.valueOf(codeIndex), code);
        execute();
    }

    @Override
    public void setLockCodeSchedule(AlfredCallback<AlfredLockCode, AlfredError> callback,
                                    CodeType codeType, int codeIndex, String startDate, String endDate, boolean[] daysOfWeek) {
        if (checkAndFail(callback))
            return;
        // The date-based overload forwards its strings and weekday flags unchanged.
        addLockCodeSchedule(callback, codeType, codeIndex, startDate, endDate, daysOfWeek);
    }

    @Override
    public void setLockCodeSchedule(AlfredCallback<AlfredLockCode, AlfredError> callback,
                                    CodeType codeType, int codeIndex, long startTime, long endTime) {
        if (checkAndFail(callback))
            return;
        // The time-based overload turns both longs into strings and passes null for the weekday
        // flags.
        addLockCodeSchedule(callback, codeType, codeIndex, String.valueOf(startTime), String.valueOf(endTime), null);
    }

    @Override
    public void deleteLockCode(AlfredCallback<Void, AlfredError> callback, CodeType codeType, int codeIndex) {
        if (checkAndFail(callback))
            return;
        int index = KdsLockKey.getCodeType(codeType), codeKey = KdsLockKey.getSourceType(codeType);
        // The params are set before branching, so deleteCodeTask carries the same type and index
        // whether it runs now or after inquireKeys.
        deleteCodeTask.params = new Object[] {index, codeIndex};
        // If the key is not cached, or the cached list is not complete (not ML2 and no localKeys),
        // the keys are inquired first and deleteCodeTask runs afterwards.
        if (pickUpKey(codeKey, codeIndex) == null) {
            warn("Not found Key{%s, %d}!! We will start to inquiry first ...", codeType, codeIndex);
        } else {
            // 判断密码数据库是否存在的门锁
            if (AlfredLockModel.isDeviceML2(deviceName) || localKeys != null) {
                execute(deleteCodeTask, callback);
                execute();
                return;
            } else
                warn("Should sync lock codes completely!! We will start to inquiry first ...");
        }
        // Reached when the key is not cached, or when the device is not ML2 and localKeys is null.
        // deleteCodeTask is handed over to run after the inquiry.
        inquireKeys(codeType, deleteCodeTask, null, callback);
    }

    @Override
    public void deleteLockCodeSchedule(AlfredCallback<Void, AlfredError> callback, CodeType codeType, int codeIndex) {
        if (checkAndFail(callback))
            return;
        int index = KdsLockKey.getCodeType(codeType), codeKey = KdsLockKey.getSourceType(codeType);
        // This follows the same pattern as deleteLockCode, with clearScheduleTask as the deferred
        // task.
        clearScheduleTask.params = new Object[] {index, codeIndex};
        if (pickUpKey(codeKey, codeIndex) == null) {
            warn("Not found Key{%s, %d}!! We will start to inquiry first ...", codeType, codeIndex);
        } else {
            // 判断密码数据库是否存在的门锁
            if (AlfredLockModel.isDeviceML2(deviceName) || localKeys != null) {
                execute(clearScheduleTask, callback);
                execute();
                return;
            } else
                warn("Should sync lock codes completely!! We will start to inquiry first ...");
        }
        inquireKeys(codeType, clearScheduleTask, null, callback);
    }

    @Override
    public void setOperation(AlfredCallback<Void, AlfredError> callback, String code) {
        if (checkAndFail(callback))
            return;
        // Opening by code applies the same isSafeCode rule as adding a keypad code.
        if (!LockFrameUtils.isSafeCode(code)) {
            if (callback != null)
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
        } else {
            execute(openWithCodeTask, callback, code);
            execute();
        }
    }

    @Override
    public void syncRecords(AlfredCallback<List<AlfredLockRecord>, AlfredError> callback) {
        if (checkAndFail(callback))
            return;
        // A new empty list is the result container that syncRecordsTask fills for the callback.
        executeWithResult(syncRecordsTask, new ArrayList<AlfredLockRecord>(), callback);
        execute();
    }
}
