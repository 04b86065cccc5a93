/*
 * Static holders for the device list, KDS locks, gateways, locks and bridges keyed by string, two
 * time zone lists, and the AP and Wi-Fi lock server endpoints. The collection references are
 * final, so callers share one instance of each and change only their contents.
 */
package com.elrifen.library.session;

import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.TimeZoneItem;
import com.elrifen.library.core.model.DeviceListBean;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredLock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide shared state. The wrapped lists and maps lock each single call only; iterating one
 * needs a synchronized block on that collection. deviceList and the server host and port fields are
 * plain statics with no locking.
 */
public final class SessionState {

    public static final DeviceListBean            deviceList       = new DeviceListBean();
    public static final List<KdsLock>             kdsLockList      = Collections.synchronizedList(new ArrayList<>());
    public static final List<Gateway>             gatewayList      = Collections.synchronizedList(new ArrayList<>());
    public static final Map<String, AlfredLock>   lockMap          = Collections.synchronizedMap(new HashMap<>());
    public static final Map<String, AlfredBridge> bridgeMap        = Collections.synchronizedMap(new HashMap<>());
    public static final List<TimeZoneItem>        timeZoneItems    = Collections.synchronizedList(new ArrayList<>());
    public static final List<TimeZoneItem>        pendingTimeZones = Collections.synchronizedList(new ArrayList<>());

    /**
     * Assigned outside this class. Until then the host getters return null and the port getters
     * return 0.
     */
    public static String apServerHost;
    public static int    apServerPort;

    public static String wifiLockServerHost;
    public static int    wifiLockServerPort;

    public static String getApServerHost() {
        return apServerHost;
    }

    public static int getApServerPort() {
        return apServerPort;
    }

    public static String getWifiLockServerHost() {
        return wifiLockServerHost;
    }

    public static int getWifiLockServerPort() {
        return wifiLockServerPort;
    }
}
