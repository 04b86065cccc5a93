/*
 * Declares a guest's lock calls on top of the ILockConnecter connection; each call taking a
 * callback answers through AlfredCallback with its result or an AlfredError.
 */
package com.elrifen.library;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockCode;
import com.elrifen.library.model.AlfredLockInfo;
import com.elrifen.library.model.AlfredLockRecord;
import com.elrifen.library.model.VerifyLevel;

import java.util.List;

public interface IGuestLockManager extends ILockConnecter {
    /**
     * The verify level is read and set synchronously, with no callback.
     */
    VerifyLevel getLevel();

    void setLevel(VerifyLevel level);

    void getConfig(AlfredCallback<AlfredLockInfo, AlfredError> callback, boolean sync);

    /**
     * Codes come back as AlfredLockCode values, a list here and a single code from the add and
     * schedule calls, where ILockManager answers with an AlfredLock.
     */
    void getLockCodes(AlfredCallback<List<AlfredLockCode>, AlfredError> callback, AlfredLock.CodeType type);

    void setOperation(AlfredCallback<Void, AlfredError> callback, AlfredLock.Operation operation);

    void setOperation(AlfredCallback<Void, AlfredError> callback, String code);

    void addLockCode(AlfredCallback<AlfredLockCode, AlfredError> callback, AlfredLock.CodeType type, int index, String code);

    /**
     * A schedule takes start and end strings with weekday flags here, or start and end longs in
     * the overload below.
     */
    void setLockCodeSchedule(AlfredCallback<AlfredLockCode, AlfredError> callback, AlfredLock.CodeType type, int index, String start, String end, boolean[] weekdays);

    void setLockCodeSchedule(AlfredCallback<AlfredLockCode, AlfredError> callback, AlfredLock.CodeType type, int index, long start, long end);

    void deleteLockCode(AlfredCallback<Void, AlfredError> callback, AlfredLock.CodeType type, int index);

    void deleteLockCodeSchedule(AlfredCallback<Void, AlfredError> callback, AlfredLock.CodeType type, int index);

    void syncRecords(AlfredCallback<List<AlfredLockRecord>, AlfredError> callback);
}
