/*
 * Receives the answer to one device's bind-status request made by LockScannerImpl.onScanTimeout
 * and copies status, rebindability, master ID and pairs onto every matching scanned device.
 * Success and failure both decrement the scanner's shared pendingCount, and whichever answer
 * brings it to zero starts fetchBaseInfoById. With 3 devices, the third answer to arrive,
 * successful or not, moves the scan on.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;

import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.core.net.model.BindStatusBean;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.CloudError;

public final class BindStatusCallback extends ApiCallback {

    /*
     * HttpCallback
     */

    @Override
    public final void onFail(Object error) {
        CloudError err = (CloudError) error;
        scanner.error("We check bind status of {deviceID: %s, MAC: %s} failed!(%s)",
                deviceId, mac, err.getMsg());
        // A failed check still counts as answered, so one failure does not stall the scan; the
        // device keeps whatever status it already had.
        --scanner.pendingCount;
        if (scanner.pendingCount == 0)
            scanner.fetchBaseInfoById();
    }

    @Override
    public final void onSucc(Object result) {
        BindStatusBean bean = (BindStatusBean) result;
        scanner.trace("{deviceID: %s, MAC: %s} is %spairable",
                bean.getDeviceID(), bean.getMac(), bean.isPairable() ? "" : "not ");

        for (AlfredBleDevice device : scanner.devices) {
            // Devices without an ID are matched by MAC ignoring case, others by exact ID.
            boolean isEqualSn = TextUtils.isEmpty(device.getDeviceID()) ?
                    device.getMac().equalsIgnoreCase(bean.getMac()) :
                    TextUtils.equals(device.getDeviceID(), bean.getDeviceID());
            if (isEqualSn) {
                device.setStatus(bean.getStatus());
                device.setRebindable(bean.isRebindable());
                device.setMasterID(bean.getMasterID());
                device.setPairs(bean.getPairs());
            }
        }
        --scanner.pendingCount;
        if (scanner.pendingCount == 0)
            scanner.fetchBaseInfoById();
    }

    /*
     * Fields
     */

    public final LockScannerImpl scanner;
    public final String deviceId;
    public final String mac;

    /*
     * Constructor
     */

    public BindStatusCallback(LockScannerImpl s, String d, String m) {
        super();
        scanner = s;
        deviceId = d;
        mac = m;
    }
}
