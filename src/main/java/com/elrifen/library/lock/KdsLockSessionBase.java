/*
 * Lock session that reports connection events and lock records for a KdsLock, looking the lock up
 * in the shared device repository each time. Before an operation, checkAndFail gates it on three
 * conditions in order: no pending task, complete lock data, then a usable connection for the
 * lock's device ID. Callers must stop when it returns true, because the callback has already
 * received the error.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.ILockConnecter;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockRecord;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.AlfredLockRecord;

/**
 * 智能密码锁会话基类
 */
public abstract class KdsLockSessionBase extends AbstractLockSession {

    /** 锁设备 */
    public KdsLock lock;

    /** 连接回调 */
    public ILockConnecter.IConnectCallback connectCallback;

    /** 普通通知 */
    public ILockConnecter.INotifyCallback notifyCallback;

    /**
     * 构造函数
     * @param lock 锁设备
     */
    public KdsLockSessionBase(KdsLock lock, ILockConnecter.IConnectCallback connectCallback, ILockConnecter.INotifyCallback notifyCallback) {
        super(lock.getDeviceID());
        this.lock = lock;
        this.connectCallback = connectCallback;
        this.notifyCallback = notifyCallback;
    }

    /**
     * With upload true, the lock's current AlfredLock is written to the repository and returned.
     * With false, the repository's stored copy for this device ID is returned as is.
     */
    public final AlfredLock lookupLock(boolean upload) {
        if (upload) {
            AlfredLock lockDevice = lock.getAlfredLock();
            DeviceRepositoryProxy.getInstance().repository.putLock(lockDevice);
            return lockDevice;
        } else {
            return DeviceRepositoryProxy.getInstance().repository.getLock(lock.getDeviceID());
        }
    }

    @Override
    public final void onRecord(KdsLockRecord record) {
        if (notifyCallback != null) {
            notifyCallback.onRecived(lookupLock(false), new AlfredLockRecord(record));
        }
    }

    public final <T> boolean checkAndFail(AlfredCallback<T, AlfredError> callback) {
        // 检查连接状态
        AlfredError error = this.pending != null ? AlfredError.CONNECTION_BUSYING : checkLockData();
        if (error == AlfredError.NONE_ERROR) {
            // The connection is checked only once the lock data passes. For example, missing
            // Password1 returns PASSWORD1_MISSING without touching the connection.
            error = checkConnection(lock.getDeviceID(), true);
        }

        // 连接状态不可用之时触发错误回调
        if (error != AlfredError.NONE_ERROR) {
            if (callback != null) {
                callback.onFail(error);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onError(AlfredError error) {
        if (connectCallback != null) {
            connectCallback.onConnectFailed(lookupLock(false), error);
        }
    }

    @Override
    public void onConnect(LockDevice lockDevice) {
        if (connectCallback != null) {
            connectCallback.onConnected(lookupLock(false));
        }
    }

    @Override
    public void onUpdateModeConnected() {
        if (connectCallback != null) {
            connectCallback.onConnectedUpdateMode(lookupLock(false));
        }
    }

    @Override
    public void onDisconnect() {
        if (connectCallback != null) {
            connectCallback.onDisconnected(lookupLock(false));
        }
    }

    /**
     * 检查锁信息是否正确
     * @return 错误类型
     */
    public final AlfredError checkLockData() {
        // Lock details count as loaded only when the detail flag is exactly 2.
        if (lock == null || lock.getDetailFlag() != 2) {
            return AlfredError.REQUEST_ILLEGAL_PARAMETER;
        }
        if (TextUtils.isEmpty(lock.getDeviceID()) || TextUtils.isEmpty(lock.getMac())) {
            return AlfredError.REQUEST_ILLEGAL_PARAMETER;
        }
        // Password1 is checked before SystemID and Password2, so a lock missing all three reports
        // PASSWORD1_MISSING.
        if (lock.getExt().getPassword1().length == 0) {
            return AlfredError.PASSWORD1_MISSING;
        }
        if (lock.getExt().getSystemID().length == 0 || lock.getExt().getPassword2().length == 0) {
            return AlfredError.ACCESS_DATA_MISSING;
        }
        return AlfredError.NONE_ERROR;
    }
}
