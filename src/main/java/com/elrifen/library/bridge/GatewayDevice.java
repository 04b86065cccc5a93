/*
 * Direct AP connection to a door-lock gateway. connect checks its input, reuses a live connection
 * to the same SSID, and refuses to start while another attempt is running. Otherwise it fills in
 * the SSH settings, resets the step counters and posts stepTask to drive the connection steps.
 * parseWifiList turns the gateway's JSON reply into a wifi list and stores the reported model in
 * remark.
 */
package com.elrifen.library.bridge;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.elrifen.library.business.gateway.model.GatewayConfigResponseBean;
import com.elrifen.library.business.gateway.model.GatewayConfigWifiListBean;
import com.elrifen.library.business.wifidev.IAPDeviceBinder;
import com.elrifen.library.business.wifidev.model.APConfigWifiHotspotBean;
import com.elrifen.library.business.wifidev.model.APConfigWifiListBean;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.jni.JNIUtils;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredWifiList;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.session.LibraryController;
import com.elrifen.library.util.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.List;
import java.util.Locale;

/**
 * 门锁网关
 *
 */
public final class GatewayDevice extends GatewayDeviceBase {

    public GatewayDevice(Context context, IAPDeviceBinder.IListener listener) {
        super(context, listener);
        deviceType = DeviceType.GATEWAY;
    }

    @Override
    public final void connect(String s) {
        AlfredError error;
        // do/while(false) acts as a block that each failed check leaves with break after setting
        // error; the shared tail then either posts the step task or reports the error.
        do {
            String pubKey = CommonUtils.toPrintableString(JNIUtils.getSSHKey());

            if (LibraryController.getInstance().context == null) {
                error = AlfredError.INTERNAL_ERROR;
                break;
            }
            if (TextUtils.isEmpty(s)) {
                error = AlfredError.REQUEST_ILLEGAL_PARAMETER;
                break;
            }
            // The same SSID with both the socket and TCP clients connected counts as already
            // connected: onConnected fires at once, and no new attempt is made and no retry is
            // counted.
            if (TextUtils.equals(s, ssid)
                    && socketClient.isConnected()
                    && tcpClient.isConnected()) {
                trace("### AP hybrid connection is alive");
                onConnected();
                return;
            }
            // A currentStep of 0 or more means an attempt is under way; only a negative value lets
            // a new one start.
            if (currentStep >= 0) {
                error("### AP connection process is running!!!");
                error = AlfredError.CONNECTION_BUSYING;
                break;
            }

            ssid        = s;
            // Settings whose defaults are the device's own address and SSH port.
            host        = System.getProperty("bridge.host", "192.168.200.1");
            // Integer.getInteger returns 22 when the bridge.ssh.port property is unset or not a
            // number.
            sshPort     = Integer.getInteger("bridge.ssh.port", 22);
            sshUser     = "root";
            sshPassword = pubKey;
            socketPort  = 0;
            udpPort     = 0;

            trace("### Connecting to the AP start!");
            currentStep     = 0;
            retryCount      = 0;
            stepStartTime   = SystemClock.elapsedRealtime();
            // error has no initialiser and the tail reads it on this path, so it must be assigned
            // here.
            error           = null;

        } while (false);

        if (error == null) {
            // retryCount was reset to 0 above, so the first posted step runs with a count of 1.
            ++ retryCount;
            TaskBase.postTask(stepTask);
        } else {
            reportConnectError(s, error);
        }
    }

    @Override
    public final AlfredWifiList parseWifiList(String rawData) {
        Gson g = (new GsonBuilder()).setPrettyPrinting().create();
        GatewayConfigResponseBean response = (new Gson())
                .fromJson(rawData, GatewayConfigResponseBean.class);
        // A null parse, or a reply without a result section, is thrown as JsonSyntaxException
        // naming the bean class, so callers handle it like malformed JSON.
        if (response == null || response.getResult() == null) {
            String msg = String.format(Locale.getDefault(), "Json parse to %s failed!!!",
                    "GatewayConfigResponseBean");
            throw new JsonSyntaxException(msg);
        }

        LOGCache("We got device info {model: %s, dev: {sn: %s, sw: %s, hw: %s}}",
                response.getModel(), deviceId, response.getSoftwareVer(), response.getHardwareVer());

        remark = response.getModel();
        // The result section is parsed again into the wifi list bean and flattened to hotspot
        // beans, which are then converted for the returned list.
        GatewayConfigWifiListBean configWifiListBean = g.fromJson(response.getResult(), GatewayConfigWifiListBean.class);
        List<APConfigWifiHotspotBean> wifiHotspots = configWifiListBean.convert();

        LOGCache("We got %d hotspots: %s", wifiHotspots.size(), g.toJson(response.getResult()));


        AlfredWifiList alfredWifiList = new AlfredWifiList();
        alfredWifiList.setModel(response.getModel());
        alfredWifiList.setDeviceSerialNum(deviceId);
        alfredWifiList.setDeviceSoftwareVer(response.getSoftwareVer());
        alfredWifiList.setDeviceHardwareVer(response.getHardwareVer());
        alfredWifiList.setHotspots(APConfigWifiListBean.convert(wifiHotspots));

        return alfredWifiList;
    }

}
