/*
 * Static factory that turns a door-lock device ID into a firmware update task. It looks the lock
 * up in the shared device repository, then passes it to FirmwareUpdateTask together with the
 * update query result and the listener.
 */
package com.elrifen.library.model;

import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.callback.Callbacks;
import com.elrifen.library.core.model.UpdateQueryResultBean;
import com.elrifen.library.device.DeviceRepositoryProxy;
import com.elrifen.library.lock.FirmwareUpdateTask;

/**
 * 固件升级助手
 */
public final class AlfredDeviceUpdater
{
    /**
     * 工具类，故使用私有构造器
     */
    private AlfredDeviceUpdater()
    {
    }

    /**
     * 创建门锁固件更新任务
     */
    public static Callbacks buildLock(
            final String deviceID,
            final UpdateQueryResultBean infoBean,
            final Callbacks.LifecycleListener l) throws Exception
    {
        final KdsLock lock = (KdsLock) DeviceRepositoryProxy.getInstance().repository
                .getDevice(DeviceType.DOOR_LOCK, deviceID);

        // An ID that is not in the repository as a DOOR_LOCK produces an exception whose message
        // is the ILLEGAL_DEVICE name.
        if (lock == null)
            throw new Exception(AlfredError.ILLEGAL_DEVICE.toDescription());

        return new FirmwareUpdateTask(lock, infoBean, l);
    }
}
