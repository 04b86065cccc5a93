package com.elrifen.library.device;

import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.callback2.ResultCallback;
import com.elrifen.library.core.model.AbstractDevice;
import com.elrifen.library.core.model.DeviceListBean;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredDevices;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.DeviceType;

import java.util.List;

/**
 * 设备仓库
 */
public interface DeviceRepository {
    /**
     * 刷新设备数据
     *
     * @param callback 刷新结果回调
     */
    void refreshDevices(ResultCallback<Void, CloudError> callback);

    /**
     * 返回指定设备
     */
    <T extends AbstractDevice> T getDevice(DeviceType type, String did);

    /**
     * 缓存指定门锁数据
     *
     * @param lock 缓存门锁
     */
    void putLock(AlfredLock lock);

    /**
     * 缓存指定Bridge数据
     *
     * @param bridge 缓存bridge
     */
    void putBridge(AlfredBridge bridge);

    /**
     * 返回指定门锁
     *
     * @param did 门锁ID
     * @return <code>null</code> 指定ID的门锁不存在
     */
    AlfredLock getLock(String did);

    /**
     * @return 指定ID的Bridge
     */
    AlfredBridge getBridge(String did);

    /**
     * @return 缓存的所有设备
     */
    AlfredDevices getDevices2();

    /**
     * 返回kds锁列表
     */
    List<KdsLock> getKdsLocks();

    /**
     * 返回指定kds锁
     */
    KdsLock getKdsLock(String kdsLockId);

    /**
     * 删除指定kds锁
     */
    void removeKdsLock(String kdsLockId);

    /**
     * 返回配件所对应的母体ID
     *
     * @param accessoryId 配件ID
     * @return <code>null</code>配件没有母体
     */
    String getMasterId(String accessoryId);

    /**
     * Returns the whole device list bean. DeviceRepositoryProxy hands the delegate's result back
     * as is.
     */
    DeviceListBean getDeviceList();
}
