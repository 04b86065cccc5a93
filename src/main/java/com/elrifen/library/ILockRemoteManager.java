/*
 * Exposes the lock calls again for the remote path: code, config, operation, schedule and record
 * calls answer through INetCallback with an AlfredLock, or with an int code and message on error.
 */
package com.elrifen.library;

import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.LockRemoteState;

/**
 * A lock reached through its bridge and the cloud.
 */
public interface ILockRemoteManager {
    /**
     * The parent bridge and the lock are returned synchronously, without a callback.
     */
    AlfredBridge getParentDevice();

    AlfredLock getAccessDevice();

    /**
     * The one callback carrying a LockRemoteState instead of an AlfredLock.
     */
    void getRemoteState(INetCallback<LockRemoteState> callback);

    void getLockCodes(INetCallback<AlfredLock> callback, AlfredLock.CodeType type);

    <V> void setConfig(INetCallback<AlfredLock> callback, AlfredLock.RequestConfig config, V... values);

    void setOperation(INetCallback<AlfredLock> callback, AlfredLock.Operation operation);

    void setOperation(INetCallback<AlfredLock> callback, String code);

    /**
     * Answers with an AlfredLock, not a record list as in ILockManager.
     */
    void syncRecords(INetCallback<AlfredLock> callback);

    void setLockCodeSchedule(INetCallback<AlfredLock> callback, AlfredLock.CodeType type, int index, long start, long end);

    void setLockCodeSchedule(INetCallback<AlfredLock> callback, AlfredLock.CodeType type, int index, String start, String end, boolean[] weekdays);

    void deleteLockCodeSchedule(INetCallback<AlfredLock> callback, AlfredLock.CodeType type, int index);

    void deleteLockCode(INetCallback<AlfredLock> callback, AlfredLock.CodeType type, int index);

    void addLockCode(INetCallback<AlfredLock> callback, AlfredLock.CodeType type, int index, String code);
}
