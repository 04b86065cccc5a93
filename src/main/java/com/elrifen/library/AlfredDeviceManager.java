package com.elrifen.library;

import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.bridge.BridgeManager;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.lock.GuestLockManager;
import com.elrifen.library.lock.KdsLockManager2;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.model.VerifyLevel;

import java.util.TimeZone;

public final class AlfredDeviceManager {

    private AlfredDeviceManager() {
    }

    /**
     * 构造智能网关管理器
     *
     * @param gatewayId 智能网关SN
     * @return IBridgeManager对象
     *
     * @throws Exception 找不到对应的网关时抛出
     */
    public static IBridgeManager buildBridge(String gatewayId) {
        // The checked exception for an unknown id goes out through sneakyThrow, so callers receive
        // it although no throws clause is declared.
        try {
            // The cast expects the repository to return a Gateway for DeviceType.GATEWAY; a null
            // result is turned into an ILLEGAL_DEVICE exception below.
            Gateway gw = (Gateway) DeviceRepositoryProxy.getInstance().repository.getDevice(DeviceType.GATEWAY, gatewayId);
            if (gw == null) {
                throw new Exception(AlfredError.ILLEGAL_DEVICE.toDescription());
            }
            return new BridgeManager(gw);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * 构造KDS门锁管理器
     *
     * @param lockId 门锁ID
     * @return ILockManager对象
     *
     * @throws Exception 找不到对应的门锁时抛出
     */
    public static ILockManager buildLock(String lockId, ILockConnecter.IConnectCallback cb,
                                         ILockConnecter.INotifyCallback nb) {
        try {
            // This is the same lookup as buildBridge, using DOOR_LOCK; a missing lock raises the
            // ILLEGAL_DEVICE description as the message.
            KdsLock lock = (KdsLock) DeviceRepositoryProxy.getInstance().repository.getDevice(DeviceType.DOOR_LOCK, lockId);
            if (lock == null) {
                throw new Exception(AlfredError.ILLEGAL_DEVICE.toDescription());
            }
            return new KdsLockManager2(lock, cb, nb);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * 构造访客模式锁管理器{@link IGuestLockManager}. 默认验证级别为HIGH
     *
     * @param guestKey  借位锁授装密钥
     * @param timeZone  借位锁授装时所在时区.(如"Asia/Shanghai")
     * @param checkCode 借位锁数据校验码
     * @return IGuestLockManager类型对象
     * @see #buildGuestLock(String, String, TimeZone, String, VerifyLevel, ILockConnecter.IConnectCallback, ILockConnecter.INotifyCallback)
     */
    public static IGuestLockManager buildGuestLock(String guestKey, String guestId, TimeZone timeZone, String checkCode,
                                                   ILockConnecter.IConnectCallback ccb, ILockConnecter.INotifyCallback ncb) {
        // Same as the full overload, with VerifyLevel.HIGH fixed.
        return new GuestLockManager(guestKey, guestId, timeZone, checkCode, VerifyLevel.HIGH, ccb, ncb);
    }

    /**
     * 构造访客模式锁管理器{@link IGuestLockManager}
     *
     * @param guestKey   借位锁授装密钥
     * @param timeZone   借位锁授装时所在时区.(如"Asia/Shanghai")
     * @param checkCode  借位锁数据校验码
     * @param verifyType 验证级别
     * @return IGuestLockManager类型对象
     * @see #buildGuestLock(String, String, TimeZone, String, ILockConnecter.IConnectCallback, ILockConnecter.INotifyCallback)
     */
    public static IGuestLockManager buildGuestLock(String guestKey, String guestId, TimeZone timeZone, String checkCode,
                                                   VerifyLevel verifyType, ILockConnecter.IConnectCallback ccb,
                                                   ILockConnecter.INotifyCallback ncb) {
        return new GuestLockManager(guestKey, guestId, timeZone, checkCode, verifyType, ccb, ncb);
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
