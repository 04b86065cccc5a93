/*
 * Guest lock session that works from a signed access token instead of stored lock data.
 * checkAccess verifies the token, unpacks the access keys into a SimpleLock and, at high verify
 * level, rejects expired access. execute and executeWithResult queue work by setting the pending
 * task, which rejectIfBusy uses to refuse another request. Connection events and records are
 * forwarded to the callbacks with a null lock.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;
import android.util.Base64;

import com.elrifen.library.ILockConnecter;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockRecord;
import com.elrifen.library.business.model.SimpleLock;
import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.crypto.CryptoUtils;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockRecord;
import com.elrifen.library.model.VerifyLevel;
import com.elrifen.library.session.LibraryController;
import com.elrifen.library.util.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

/**
 * 智能密码锁会话基类
 */
public abstract class LockSessionBase extends AbstractLockSession {

    /** 设备号 */
    public final String deviceId;

    public final String deviceName;

    /** 时区 */
    public final TimeZone timeZone;

    /** 访问令牌 */
    public final String token;

    /** 连接回调 */
    public final ILockConnecter.IConnectCallback connectCallback;

    /** 普通通知 */
    public final ILockConnecter.INotifyCallback notifyCallback;

    /** 访问令牌有效期 */
    public long expireTime;

    /** 锁实体对象 */
    public SimpleLock lock;

    /*
     * 校验级别
     */
    public VerifyLevel verifyLevel;

    /**
     * 构造函数
     * @param deviceId 设备号
     */
    public LockSessionBase(String deviceId, String deviceName, TimeZone timeZone, String token, VerifyLevel verifyLevel, ILockConnecter.IConnectCallback connectCallback, ILockConnecter.INotifyCallback notifyCallback) {
        super(deviceId);
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.timeZone = timeZone;
        this.token = token;
        this.connectCallback = connectCallback;
        this.notifyCallback = notifyCallback;
        this.lock = null;
        this.verifyLevel = verifyLevel;
    }

    /**
     * 提交无结果任务
     */
    public final @SafeVarargs <P> void execute(VarargsTask<P> task, AlfredCallback<Void, AlfredError> callback, P... params) {
        // Empty varargs keep any params already on the task, and only a non-empty array replaces
        // them.
        if (params.length > 0) {
            task.params = params;
        }
        // Assigning pending overwrites any task already pending, and rejectIfBusy is the check
        // that guards against that.
        this.pending = new ThreadedTask<Void>(task, null, callback);
    }

    @Override
    public final void onRecord(KdsLockRecord record) {
        if (notifyCallback != null) {
            notifyCallback.onRecived(null, new AlfredLockRecord(record));
        }
    }

    public final <T> boolean rejectIfBusy(AlfredCallback<T, AlfredError> callback) {
        // 检查连接状态
        AlfredError error = pending != null ? AlfredError.CONNECTION_BUSYING : AlfredError.NONE_ERROR;

        // 连接状态不可用之时触发错误回调
        if (error != AlfredError.NONE_ERROR) {
            if (callback != null) {
                callback.onFail(error);
            }

            return true;
        }

        return false;
    }

    /**
     * 提交有结果任务
     */
    public final @SafeVarargs <P, T> void executeWithResult(VarargsTask<P> task, T result, AlfredCallback<T, AlfredError> callback, P... params) {
        if (params.length > 0) {
            task.params = params;
        }
        this.pending = new ThreadedTask<T>(task, result, callback);
    }

    @Override
    public final void onError(AlfredError error) {
        if (connectCallback != null) {
            connectCallback.onConnectFailed(null, error);
        }
    }

    @Override
    public final void onConnect(LockDevice lockDevice) {
        if (connectCallback != null) {
            connectCallback.onConnected(null);
        }
    }

    @Override
    public final void onUpdateModeConnected() {
        if (connectCallback != null) {
            connectCallback.onConnectedUpdateMode(null);
        }
    }

    @Override
    public final void onDisconnect() {
        if (connectCallback != null) {
            connectCallback.onDisconnected(null);
        }
    }

    /**
     * 检查访问权限
     */
    public final AlfredError checkAccess() {
        // 设备号为空
        if (TextUtils.isEmpty(deviceId)) {
            return AlfredError.REQUEST_ILLEGAL_PARAMETER;
        }
        // 锁实体不存在
        if (this.lock == null) {

            // 访问令牌为空
            if (TextUtils.isEmpty(token)) {
                return AlfredError.REQUEST_ILLEGAL_PARAMETER;
            }

            try {
                trace("--------------------- parse token string ---------------------");
                // The local array shadows the token field. The token must hold at least a payload
                // and a signature separated by dots, and split drops trailing empty parts, so a
                // token ending in a dot with no signature fails here.
                String[] token = this.token.split("\\.");
                if (token.length < 2) {
                    return AlfredError.ACCESS_DATA_MISSING;
                } else {
                    // The payload is URL-safe Base64, and a malformed one throws and is caught
                    // below as ACCESS_DATA_MISSING.
                    byte[] lockInfo = Base64.decode(token[0], Base64.URL_SAFE);
                    String content = new String(lockInfo, StandardCharsets.UTF_8);

                    String verify = token[1];
                    trace("Text verify      : %s", verify);
                    // The decoded text, not the Base64 part, is signed with the library's guest
                    // key and must equal the second token part exactly.
                    String sign = CryptoUtils.sign(LibraryController.getInstance().getGuestKey(), content);
                    trace("Test sign result : %s", sign);

                    if (!TextUtils.equals(verify, sign)) {
                        error("Verify token failed!!!");
                        return AlfredError.ACCESS_DATA_MISSING;
                    }

                    // The payload holds Password1, Password2, SystemID and expiry, in that order
                    // and separated by dots. For example, the text a.b.c.5000 yields keys a, b and
                    // c and an expiry of 5000, and any fifth part is ignored.
                    String[] values = content.split("\\.");
                    if (values.length < 4) {
                        return AlfredError.ACCESS_DATA_MISSING;
                    }

                    String pwd1 = values[0];
                    String pwd2 = values[1];
                    String sysId = values[2];
                    trace("SystemID     : %s", sysId);

                    if (TextUtils.isEmpty(pwd1)
                            || TextUtils.isEmpty(pwd2)
                            || TextUtils.isEmpty(sysId)) {
                        return AlfredError.ACCESS_DATA_MISSING;
                    }

                    // The expiry is stored before the level check so later calls can recheck it. A
                    // non-numeric value throws and ends in ACCESS_DATA_MISSING.
                    this.expireTime = Long.parseLong(values[3]);
                    trace("Expire time  : %s", this.expireTime);
                    if(verifyLevel == VerifyLevel.HIGH){
                        // Network time comes first, and 0 means none. The device clock is then
                        // accepted only with automatic time enabled, otherwise the result is
                        // SYSTEM_TIME_TAMPERING.
                        long timestamp = CommonUtils.getNetworkTime();
                        if (timestamp == 0) {
                            if (!CommonUtils.isAutoTimeEnabled()) {
                                return AlfredError.SYSTEM_TIME_TAMPERING;
                            }
                            timestamp = System.currentTimeMillis();
                        }

                        trace("Timestamp    : %d", timestamp);
                        // The expiry is compared directly with the timestamp, so an expiry of 5000
                        // against a timestamp of 6000 fails with ACCESS_DATA_EXPIRED.
                        if (this.expireTime < timestamp) {
                            return AlfredError.ACCESS_DATA_EXPIRED;
                        }
                    }

                    // The lock is built only after every check passes, so a rejected token leaves
                    // lock null and the next call parses the token again.
                    lock = new SimpleLock();
                    lock.setPassword1(pwd1);
                    lock.setPassword2(pwd2);
                    lock.setSystemID(sysId);
                    lock.setTimeZone(timeZone.getID());
                }
            } catch (Exception e) {
                // Any exception thrown while decoding, signing or parsing numbers is reported as
                // missing access data rather than propagated.
                return AlfredError.ACCESS_DATA_MISSING;
            }
        }else {
            // Once a lock exists the token is not parsed again. Only the stored expiry is
            // rechecked at high verify level, using the same time source rules.
            if(verifyLevel == VerifyLevel.HIGH){
                long timestamp = CommonUtils.getNetworkTime();
                if (timestamp == 0) {
                    if (!CommonUtils.isAutoTimeEnabled()) {
                        return AlfredError.SYSTEM_TIME_TAMPERING;
                    }
                    timestamp = System.currentTimeMillis();
                }

                trace("Timestamp    : %d", timestamp);
                trace("Expire time  : %s", this.expireTime);
                if (this.expireTime < timestamp) {
                    return AlfredError.ACCESS_DATA_EXPIRED;
                }
            }
        }

        return AlfredError.NONE_ERROR;
    }
}
