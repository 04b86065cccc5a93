package com.elrifen.library.business.model;

import com.elrifen.library.core.model.DeviceBean;
import com.elrifen.library.core.model.DeviceGeneralBean;
import com.elrifen.library.model.AlfredBleDevice;

/**
 * A door lock of the signed-in account, or one found by a scan.
 */
public class KdsLock extends KdsLockBean {
    private int channel;

    public KdsLock() {
        super();
    }

    public KdsLock(AlfredBleDevice device) {
        super();
        deviceID = device.getDeviceID();
        mac = device.getMac();
    }

    public KdsLock(int onlineStatus, boolean shared, DeviceBean deviceBean, DeviceGeneralBean deviceGeneralBean) {
        super(onlineStatus, shared, deviceBean, deviceGeneralBean);
    }

    public int getChannel() {
        return channel;
    }

    public String showShared() {
        return isShared() ? "Shared" : "Owned";
    }
}
