/*
 * Callback-based cloud operations on the user's devices: checking for software updates, fetching
 * one device or listing all, reading lock records page by page, renaming and unbinding. Each call
 * delivers its result through an INetCallback typed to the payload, with Void where there is none.
 */
package com.elrifen.library;

import com.elrifen.library.core.model.UpdateQueryResultBean;
import com.elrifen.library.model.AlfredDevice;
import com.elrifen.library.model.AlfredDevices;
import com.elrifen.library.model.AlfredLockRecordBean;
import com.elrifen.library.model.DeviceType;

public interface INetPost {

    void checkDeviceSoftwareUpdate(String deviceId, DeviceType deviceType,
                                   String cVer, String hVer, INetCallback<UpdateQueryResultBean> cb);

    <DEVICE extends AlfredDevice> void fetchDevice(String deviceId, DeviceType deviceType, INetCallback<DEVICE> cb);

    void fetchLockRecords(String lockId, String logId, int pageIndex, int pageNum, INetCallback<AlfredLockRecordBean> cb);

    void queryDevices(INetCallback<AlfredDevices> cb);

    void renameDevice(String deviceId, String deviceName, INetCallback<Void> cb);

    void unbindDevice(String deviceId, DeviceType deviceType, INetCallback<Void> cb);
}
