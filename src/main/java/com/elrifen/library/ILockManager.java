/*
 * Declares an owner's lock calls over the ILockConnecter connection; results arrive through
 * AlfredCallback, code calls answering with the whole AlfredLock and deletes, settings and
 * operations with Void.
 */
package com.elrifen.library;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.AlfredLockRecord;

import java.util.List;

public interface ILockManager extends ILockConnecter {
    AlfredLock getAccessDevice();

    void getConfig(AlfredCallback<AlfredLockInfo, AlfredError> callback, boolean skipCache);

    /**
     * Answers with an AlfredLock rather than the list of AlfredLockCode that IGuestLockManager
     * returns.
     */
    void getLockCodes(AlfredCallback<AlfredLock, AlfredError> callback, AlfredLock.CodeType type);

    <V> void setConfig(AlfredCallback<Void, AlfredError> callback, AlfredLock.RequestConfig config, V... params);

    /**
     * Two schedule forms: start and end longs here, or strings with weekday flags in the overload
     * below.
     */
    void setLockCodeSchedule(AlfredCallback<AlfredLock, AlfredError> callback, AlfredLock.CodeType type, int index, long start, long end);

    void setLockCodeSchedule(AlfredCallback<AlfredLock, AlfredError> callback, AlfredLock.CodeType type, int index, String start, String end, boolean[] weekdays);

    void setOperation(AlfredCallback<Void, AlfredError> callback, AlfredLock.Operation operation);

    /**
     * Takes a code string in place of an Operation value.
     */
    void setOperation(AlfredCallback<Void, AlfredError> callback, String code);

    void addLockCode(AlfredCallback<AlfredLock, AlfredError> callback, AlfredLock.CodeType type, int index, String code);

    void deleteLockCode(AlfredCallback<Void, AlfredError> callback, AlfredLock.CodeType type, int index);

    void deleteLockCodeSchedule(AlfredCallback<Void, AlfredError> callback, AlfredLock.CodeType type, int index);

    void syncRecords(AlfredCallback<List<AlfredLockRecord>, AlfredError> callback);
}
