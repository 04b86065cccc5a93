/*
 * Maps the ILockManager calls onto task runs in KdsLockController. Each request method first
 * returns early when checkAndFail reports a problem, then checks its arguments. It then either
 * picks a controller task with start(task, accumulator, callback, params) followed by execute(),
 * or reports REQUEST_ILLEGAL_PARAMETER. access chooses between reporting an existing connection,
 * refusing an occupied one and opening a new one. Deleting a code or a schedule runs directly only
 * when the cached key data is enough, and otherwise goes through syncKeysThen.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.ILockConnecter;
import com.elrifen.library.ILockManager;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.AlfredLockRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class KdsLockManager2 extends KdsLockController implements ILockManager {
    public KdsLockManager2(KdsLock kdsLock, ILockConnecter.IConnectCallback connectCallback, ILockConnecter.INotifyCallback notifyCallback) {
        super(kdsLock, connectCallback, notifyCallback);
    }

    @Override
    public final void access() {
        // Bad lock data is reported before any connection check, with lookupLock(true) as the
        // device.
        AlfredError alfredError = checkLockData();
        if (alfredError != AlfredError.NONE_ERROR) {
            if (connectCallback != null) {
                connectCallback.onConnectFailed(lookupLock(true), alfredError);
            }
            return;
        }
        alfredError = checkConnection(lock.getDeviceID(), true);
        // NONE_ERROR means the lock is already connected, so onConnected fires without
        // reconnecting. CONNECTION_OCCUPIED fails, and every other error leads to a fresh connect.
        if (alfredError == AlfredError.NONE_ERROR) {
            if (connectCallback != null) {
                connectCallback.onConnected(lookupLock(true));
            }
        } else if (alfredError == AlfredError.CONNECTION_OCCUPIED) {
            if (connectCallback != null) {
                connectCallback.onConnectFailed(lookupLock(true), alfredError);
            }
        } else {
            // A new LockDevice is built from the stored lock for each connect attempt.
            connect(new LockDevice(lock));
        }
    }

    @Override
    public final void disconnect() {
        manager.disconnect();
    }

    @Override
    public final boolean isConnected() {
        // Only NONE_ERROR counts as connected; CONNECTION_OCCUPIED and every other error give
        // false.
        AlfredError alfredError = checkConnection(lock.getDeviceID(), true);
        return alfredError == AlfredError.NONE_ERROR;
    }

    @Override
    public final AlfredLock getAccessDevice() {
        return lookupLock(true);
    }

    @Override
    public final void getConfig(AlfredCallback<AlfredLockInfo, AlfredError> alfredCallback, boolean skipCache) {
        if (checkAndFail(alfredCallback)) {
            return;
        }
        // The map is created on first use and emptied on each call, so entries from an earlier
        // config read never reach this one.
        if (pendingCodes == null) {
            pendingCodes = new HashMap<>();
        }
        pendingCodes.clear();
        // A new AlfredLockInfo is the accumulator, and skipCache travels as the only task
        // parameter.
        start(checkLockState, new AlfredLockInfo(), alfredCallback, new Boolean[]{skipCache});
        execute();
    }

    @Override
    public final void getLockCodes(AlfredCallback<AlfredLock, AlfredError> iBleCallback, AlfredLock.CodeType codeType) {
        if (checkAndFail(iBleCallback)) {
            return;
        }
        // KdsLockKey.getCodeType turns the public code type into the lock's key type, and the
        // caller's callback is wrapped in a DelegatingCallback.
        start(checkLockKeys, null, new DelegatingCallback(this, iBleCallback), new Integer[]{KdsLockKey.getCodeType(codeType)});
        execute();
    }

    @Override
    @SafeVarargs
    public final <V> void setConfig(AlfredCallback<Void, AlfredError> callback, AlfredLock.RequestConfig config, V... params) {
        if (checkAndFail(callback)) {
            return;
        }
        // A null or empty params array fails straight away. Inside the switch, every case that
        // starts no task breaks out to the same failure.
        if (params != null && params.length != 0) {
            switch (config) {
                case INSIDE_DEAD_LOCK:
                    // The Boolean settings start only when params[0] is a Boolean; any other type
                    // falls through to REQUEST_ILLEGAL_PARAMETER.
                    if (params[0] instanceof Boolean) {
                        start(setBackLock, null, callback, new Boolean[]{(Boolean) params[0]});
                        execute();
                        return;
                    }
                    break;
                case AUTO_LOCK:
                    // AUTO_LOCK runs setManualLock, and POWER_SAVE below runs setPowerSave.
                    if (params[0] instanceof Boolean) {
                        start(setManualLock, null, callback, new Boolean[]{(Boolean) params[0]});
                        execute();
                        return;
                    }
                    break;
                case LOCK_TIME:
                    // LOCK_TIME ignores params but still needs at least one to get here. It runs
                    // syncLockTime.
                    start(syncLockTime, null, callback, new Void[0]);
                    execute();
                    return;
                case AWAY_MODE:
                    if (params[0] instanceof Boolean) {
                        start(setAwayMode, null, callback, new Boolean[]{(Boolean) params[0]});
                        execute();
                        return;
                    }
                    break;
                case POWER_SAVE:
                    if (params[0] instanceof Boolean) {
                        start(setPowerSave, null, callback, new Boolean[]{(Boolean) params[0]});
                        execute();
                        return;
                    }
                    break;
                case MASTER_PIN_CODE:
                    // Two strings are required. The first must pass isSafeCode or equal the
                    // literal "12345678", which is accepted even when isSafeCode rejects it. The
                    // second must pass isSafeCode. Both go to changeMasterCode in the order given.
                    if (params.length < 2) {
                        break;
                    }
                    if (params[0] instanceof String && (LockFrameUtils.isSafeCode((String) params[0]) || TextUtils.equals((CharSequence) params[0], "12345678")) && params[1] instanceof String && LockFrameUtils.isSafeCode((String) params[1])) {
                        start(changeMasterCode, null, callback, new String[]{(String) params[0], (String) params[1]});
                        execute();
                        return;
                    }
                    break;
                case VOICE:
                    // VOICE and LANGUAGE need params[0] to be the matching AlfredLockInfo type.
                    if (params[0] instanceof AlfredLockInfo.Voice) {
                        start(setVoice, null, callback, new AlfredLockInfo.Voice[]{(AlfredLockInfo.Voice) params[0]});
                        execute();
                        return;
                    }
                    break;
                case LANGUAGE:
                    if (params[0] instanceof AlfredLockInfo.Language) {
                        start(setLanguage, null, callback, new AlfredLockInfo.Language[]{(AlfredLockInfo.Language) params[0]});
                        execute();
                        return;
                    }
                    break;
                default:
                    break;
            }

            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
        } else if (callback != null) {
            callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
        }
    }

    @Override
    public final void setLockCodeSchedule(AlfredCallback<AlfredLock, AlfredError> callback, AlfredLock.CodeType type, int index, long start, long end) {
        if (checkAndFail(callback)) {
            return;
        }
        // The epoch values become decimal strings, so 1500 becomes "1500", and weekdays is null.
        // The other overload passes its strings and weekdays through as given.
        addOrUpdateKey(callback, type, index, String.valueOf(start), String.valueOf(end), null);
    }

    @Override
    public final void setLockCodeSchedule(AlfredCallback<AlfredLock, AlfredError> callback, AlfredLock.CodeType type, int index, String start, String end, boolean[] weekdays) {
        if (checkAndFail(callback)) {
            return;
        }
        addOrUpdateKey(callback, type, index, start, end, weekdays);
    }

    @Override
    public final void setOperation(AlfredCallback<Void, AlfredError> callback, AlfredLock.Operation operation) {
        if (checkAndFail(callback)) {
            return;
        }
        start(operateLock, null, callback, new AlfredLock.Operation[]{operation});
        execute();
    }

    @Override
    public final void setOperation(AlfredCallback<Void, AlfredError> callback, String name) {
        if (checkAndFail(callback)) {
            return;
        }
        // The code must pass isSafeCode before openWithCode runs; the Operation overload has no
        // such check.
        if (!LockFrameUtils.isSafeCode(name)) {
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
        } else {
            start(openWithCode, null, callback, new String[]{name});
            execute();
        }
    }

    @Override
    public final void addLockCode(AlfredCallback<AlfredLock, AlfredError> callback, AlfredLock.CodeType type, int index, String code) {
        if (checkAndFail(callback)) {
            return;
        }
        // The index is checked against the lock's limits for this type before the type itself is
        // examined.
        if (lock.isLegalKeyIndex(type, index)) {
            int timeout;
            switch (type) {
                case KEYPAD:
                    if (!LockFrameUtils.isSafeCode(code)) {
                        if (callback != null) {
                            callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
                        }
                        return;
                    }
                    // Keypad codes must pass isSafeCode and get a timeout of 5000. Cards and
                    // fingerprints get 30000 and their code is not checked, so it may be null.
                    timeout = 5000;
                    break;
                case ACCESS_CARD:
                case FINGERPRINT:
                    timeout = 30000;
                    break;
                default:
                    if (callback != null) {
                        callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
                    }
                    return;
            }

            // All parameters travel as strings {code type, timeout, index, code}: a keypad code at
            // index 3 gives {getCodeType(KEYPAD), "5000", "3", code}.
            start(addLockKey, null, new AddLockCodeCallback(this, callback), new String[]{String.valueOf(KdsLockKey.getCodeType(type)), String.valueOf(timeout), String.valueOf(index), code});
            execute();
            return;
        }

        error("Illegal codeIndex %d!!!", index);
        if (callback != null) {
            callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
        }
    }

    @Override
    public final void deleteLockCode(AlfredCallback<Void, AlfredError> callback, AlfredLock.CodeType type, int index) {
        if (checkAndFail(callback)) {
            return;
        }
        if (!lock.isLegalKeyIndex(type, index)) {
            error("Illegal codeIndex %d!!!", index);
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
            return;
        }

        // Params are set before choosing the path, so both the direct run and syncKeysThen use
        // them. This method runs deleteCode, while deleteLockCodeSchedule runs
        // deleteCodeSchedule.
        deleteCode.params = new Object[]{KdsLockKey.getCodeType(type), index};
        // The key is looked up in the lock's cached keys by its source type.
        KdsLockKey key = lock.pickUpKey(KdsLockKey.getSourceType(type), index);
        if (key == null) {
            warn("Not found Key{%s, %d}!! We will start to inquiry first ...", type, index);
        } else {
            // A direct delete needs the key to be cached and either an ML2 device or loaded local
            // schedules. In every other case the task is handed to syncKeysThen.
            if (lock.isDeviceML2() || lock.getLocalKeySchedules() != null) {
                start(deleteCode, null, callback);
                execute();
                return;
            }
            warn("Should sync lock codes completely!! We will start to inquiry first ...");
        }
        syncKeysThen(type, deleteCode, callback);
    }

    @Override
    public final void deleteLockCodeSchedule(AlfredCallback<Void, AlfredError> callback, AlfredLock.CodeType type, int index) {
        if (checkAndFail(callback)) {
            return;
        }
        if (!lock.isLegalKeyIndex(type, index)) {
            error("Illegal codeIndex %d!!!", index);
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_ILLEGAL_PARAMETER);
            }
            return;
        }

        // Same flow as deleteLockCode, but with the deleteCodeSchedule task.
        deleteCodeSchedule.params = new Object[]{KdsLockKey.getCodeType(type), index};
        KdsLockKey key = lock.pickUpKey(KdsLockKey.getSourceType(type), index);
        if (key == null) {
            warn("Not found Key{%s, %d}!! We will start to inquiry first ...", type, index);
        } else {
            // This is the same test as in deleteLockCode: a cached key plus an ML2 device or
            // loaded local schedules.
            if (lock.isDeviceML2() || lock.getLocalKeySchedules() != null) {
                start(deleteCodeSchedule, null, callback);
                execute();
                return;
            }
            warn("Should sync lock codes completely!! We will start to inquiry first ...");
        }
        syncKeysThen(type, deleteCodeSchedule, callback);
    }

    @Override
    public final void syncRecords(AlfredCallback<List<AlfredLockRecord>, AlfredError> callback) {
        if (checkAndFail(callback)) {
            return;
        }
        // The empty list is the accumulator passed to syncRecords.
        start(syncRecords, new ArrayList(), callback, new Void[0]);
        execute();
    }
}
