/*
 * Scans for BLE locks and, once the scan times out, checks each found device with the cloud before
 * reporting it. scan disconnects any BLE connection and clears state, and onDeviceFound keeps one
 * entry per distinct device. onScanTimeout sends one bind-status request per device and counts the
 * answers in pendingCount. When the count hits zero, fetchBaseInfoById, then fetchBaseInfoByMac,
 * then finishScan run in that order, each stage marking devices it cannot resolve as UNKNOWN.
 * finishScan drops those and devices without base info, sorts the rest and hands them to the
 * listener.
 */
package com.elrifen.library.lock;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.elrifen.library.ILockScanner;
import com.elrifen.library.api.ForwardingBindStatusCallback;
import com.elrifen.library.api.KdsLockApi;
import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.callback2.BleScanTask;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.net.Services;
import com.elrifen.library.core.model.BindStatus;
import com.elrifen.library.core.model.BleDevice;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 锁扫描器。
 */
public final class LockScannerImpl extends BleScanTask implements ILockScanner {

    /*
     * Fields
     */

    public final Set<String> seenIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Shared with BindStatusCallback and the base-info callbacks, which read and update these
     * entries as answers arrive.
     */
    public final List<AlfredBleDevice> devices = Collections.synchronizedList(new ArrayList<AlfredBleDevice>());
    /**
     * Bind-status answers still outstanding; set in onScanTimeout and decremented by each
     * BindStatusCallback, which starts fetchBaseInfoById when it reaches zero.
     */
    public int pendingCount;

    public ILockScanner.IListener listener;

    /*
     * Implementation
     */

    @Override
    public final void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The whole scan record, in hex, is the first-level dedupe key, so repeat reports with an
        // identical record are skipped before any parsing.
        String id = CommonUtils.bytesToHex(scanRecord);
        if (seenIds.add(id)) {
            warn("%d \"%s\"\t%s", rssi, device.getName(), id);

            /*
             * A BLE device may have legal SN or its MAC(illegal SN).
             * And AlfredBleDevice implements Comparable interface, so the list will be sorted before returning.
             */
            synchronized (devices) {
                AlfredBleDevice newDevice = new AlfredBleDevice(device, scanRecord);
                // Records from which AlfredBleDevice builds no scan result are not kept.
                if (null != newDevice.getScanResult()) {
                    boolean isNewDevice = true;
                    for (AlfredBleDevice oldDevice : devices) {
                        // When either side lacks an ID the MACs are compared ignoring case,
                        // otherwise the IDs; an old device with ID "A" and a new one without ID
                        // therefore match only if their MACs do.
                        boolean isEqualSn = (TextUtils.isEmpty(oldDevice.getDeviceID()) || TextUtils.isEmpty(newDevice.getDeviceID())) ?
                                ((AlfredBleDevice) oldDevice).getMac().equalsIgnoreCase(newDevice.getMac()) :
                                TextUtils.equals(oldDevice.getDeviceID(), newDevice.getDeviceID());
                        if (isEqualSn) {
                            isNewDevice = false;
                            break;
                        } else if (TextUtils.isEmpty(oldDevice.getDeviceID()) || TextUtils.isEmpty(newDevice.getDeviceID())) {
                            warn("\"%s\" has no legal SN", device.getAddress());
                        } else {
                            trace("\"%s\" has legal SN \"%s\"", device.getAddress(), oldDevice.getDeviceID());
                        }
                    }

                    if (isNewDevice)
                        devices.add(newDevice);
                }
            }
        }
    }

    @Override
    public final void onStartFailed() {
        // A failed scan start is reported as REQUEST_FAILED; clearing seenIds lets a later scan
        // report the same records again.
        AlfredError error = AlfredError.REQUEST_FAILED;
        if (null != listener)
            listener.onScanError(error);

        seenIds.clear();
    }

    @Override
    public final void onScanTimeout() {
        /*
         * We will check the bind status for each found device.
         * Base info is fetched once every check has answered.
         */
        pendingCount = devices.size();
        // With no devices the cloud is skipped and the listener receives an empty list.
        if (pendingCount == 0)
            finishScan();
        else {
            for (AlfredBleDevice device : devices) {
                String deviceID = device.getDeviceID();
                String mac = device.getMac();
                trace("We will check bind status of {deviceID: %s, MAC: %s} ...", deviceID, mac);

                BaseApiClient client = Services.authEndpoints;
                // Each request gets its own callback holding the device's ID and MAC, so its log
                // lines name the device.
                BindStatusCallback callback = new BindStatusCallback(this, deviceID, mac);
                JSONObject body = new JSONObject();
                try {
                    body.put("deviceId", deviceID);
                    body.put("mac", mac);
                } catch (JSONException ignored) {
                }
                // The body is wrapped by the client before posting, and the callback is wrapped in
                // ForwardingBindStatusCallback.
                String url = client.resolveUrl("/v1/bind-status");
                ((PostRequest) new PostRequest<>(url).upJson(client.wrapRequest(body)))
                        .execute(new ForwardingBindStatusCallback(callback));
            }
        }
    }

    /**
     * Fetching base info of legal device(SN better).
     */
    public final void fetchBaseInfoById() {
        // Candidates are devices with an ID whose status is not UNKNOWN.
        List<String> deviceIds = new ArrayList<>();
        for (AlfredBleDevice device : devices)
            if ((device.getStatus() != BindStatus.UNKNOWN) &&
                    !TextUtils.isEmpty(device.getDeviceID()))
                deviceIds.add(device.getDeviceID());
        // With no candidates the ID request is skipped and the MAC stage runs at once.
        if (deviceIds.size() == 0)
            fetchBaseInfoByMac();
        else {
            trace("We will fetch the baseinfo of %s", deviceIds.toString());

            KdsLockApi lockApi = Services.kdsLockApi;
            ApiCallback callback = new ApiCallback() {

                @Override
                public void onFail(Object error) {
                    CloudError err = (CloudError) error;
                    error("We fetch the baseinfo failed!(%s)", err.getMsg());
                    // A failed query marks every device that has an ID as UNKNOWN, so finishScan
                    // drops them all, and the scan still goes on to the MAC stage.
                    for (AlfredBleDevice device : devices) {
                        if (!TextUtils.isEmpty(device.getDeviceID()))
                            device.setStatus(BindStatus.UNKNOWN);
                    }
                    fetchBaseInfoByMac();
                }

                @Override
                public void onSucc(Object result) {
                    List<KdsLockBean> deviceList = (List<KdsLockBean>) result;
                    for (AlfredBleDevice device : devices) {
                        if ((device.getStatus() != BindStatus.UNKNOWN) &&
                                !TextUtils.isEmpty(device.getDeviceID())) {
                            // IDs must match exactly; the first matching bean supplies the base
                            // info.
                            for (KdsLockBean bean : deviceList)
                                if (TextUtils.equals(device.getDeviceID(), bean.getDeviceID())) {
                                    trace("We got baseinfo of {deviceID: %s, MAC: %s}",
                                            device.getDeviceID(), device.getMac());
                                    device.setDevice(bean);
                                    break;
                                }

                            // A candidate the cloud returned no record for becomes UNKNOWN and is
                            // dropped in finishScan.
                            if (null == device.getDevice()) {
                                warn("We missing baseinfo of {deviceID: %s, MAC: %s}!!",
                                        device.getDeviceID(), device.getMac());
                                device.setStatus(BindStatus.UNKNOWN);
                            }
                        }
                    }

                    fetchBaseInfoByMac();
                }

            };

            JSONObject body = new JSONObject();
            try {
                // The ID list is sent under the key "deviceids"; the MAC stage below uses "macs"
                // with the same fetchBaseInfo call.
                body.put("deviceids", new JSONArray(deviceIds));
            } catch (JSONException ignored) {
            }
            lockApi.fetchBaseInfo(body, callback);
        }
    }

    /**
     * Fetching base info of illegal device(MAC).
     */
    public final void fetchBaseInfoByMac() {
        // Candidates here are devices without an ID whose status is not UNKNOWN.
        List<String> macs = new ArrayList<>();
        for (AlfredBleDevice device : devices)
            if ((device.getStatus() != BindStatus.UNKNOWN) &&
                    TextUtils.isEmpty(device.getDeviceID()))
                macs.add(device.getMac());
        if (macs.size() == 0)
            finishScan();
        else {
            trace("We will fetch the baseinfo of %s", macs.toString());

            KdsLockApi lockApi = Services.kdsLockApi;
            ApiCallback callback = new ApiCallback() {

                @Override
                public void onFail(Object error) {
                    CloudError err = (CloudError) error;
                    error("We check bind status by MAC failed!(%s)", err.getMsg());
                    // On failure the MAC devices get no base info, so finishScan drops any that
                    // still lack it.
                    finishScan();
                }

                @Override
                public void onSucc(Object result) {
                    List<KdsLockBean> deviceList = (List<KdsLockBean>) result;
                    for (AlfredBleDevice device : devices) {
                        if ((device.getStatus() != BindStatus.UNKNOWN) &&
                                TextUtils.isEmpty(device.getDeviceID())) {
                            for (KdsLockBean bean : deviceList)
                                if (device.getMac().equalsIgnoreCase(bean.getMac())) {
                                    trace("We got baseinfo of {deviceID: %s, MAC: %s}",
                                            device.getDeviceID(), device.getMac());
                                    device.setDevice(bean);
                                    device.setDeviceID(bean.getDeviceID());
                                    break;
                                }
                            if (null == device.getDevice()) {
                                warn("We missing baseinfo of {deviceID: %s, MAC: %s}!!",
                                        device.getDeviceID(), device.getMac());
                                device.setStatus(BindStatus.UNKNOWN);
                            }
                        }
                    }

                    finishScan();
                }

            };

            JSONObject body = new JSONObject();
            try {
                body.put("macs", new JSONArray(macs));
            } catch (JSONException ignored) {
            }
            lockApi.fetchBaseInfo(body, callback);
        }
    }

    /**
     * Drops devices without known bind status or base info and reports the rest.
     */
    public final void finishScan() {
        // Removal goes through the iterator so the list can shrink while being walked.
        Iterator<AlfredBleDevice> iterator = devices.iterator();

        while (iterator.hasNext()) {
            BleDevice target = iterator.next();
            if ((target.getStatus() == BindStatus.UNKNOWN) || (null == target.getDevice())) {
                trace("Removing illegal device {deviceID: %s, MAC: %s} ...",
                        target.getDeviceID(), target.getMac());
                iterator.remove();
            }
        }

        // Sorting uses AlfredBleDevice's ordering, on every path.
        Collections.sort(devices);

        // The listener gets the live devices list, which a later scan call clears.
        if (null != listener)
            listener.onScanSuccess(devices);

        // Clearing seenIds here lets the next scan see the same records as new.
        seenIds.clear();
    }


    /*
     * External useful methods
     */

    /**
     * scan lock
     */
    @Override
    public final void scan() {
        // Any BLE connection is dropped first, and both collections are emptied so results from an
        // earlier scan do not mix in.
        BleConnectionManager.getInstance().disconnect();

        seenIds.clear();
        devices.clear();
        startScan();
    }

    /*
     * Constructor
     */

    public LockScannerImpl(IListener l) {
        // The constructor also empties both collections before any scan starts.
        super();
        listener = l;

        seenIds.clear();
        devices.clear();
    }

}
