/*
 * Bridge contract: getters return the bridge itself and a remote manager for one sub-device lock
 * by id and type, while the other calls answer through INetCallback, with Void where no data comes
 * back.
 */
package com.elrifen.library;

import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredTimeZone;
import com.elrifen.library.model.DeviceType;

import java.util.List;

public interface IBridgeManager {
    AlfredBridge getAccessDevice();

    ILockRemoteManager getSubdeviceLock(String deviceId, DeviceType type);

    void getTimeZoneSupports(INetCallback<List<AlfredTimeZone>> callback);

    void pairSubdevice(INetCallback<AlfredBridge> callback, String deviceId, DeviceType type);

    void unpairSubdevice(INetCallback<AlfredBridge> callback, String deviceId, DeviceType type);

    void restart(INetCallback<Void> callback);

    void restore(INetCallback<Void> callback);

    void setTimezone(INetCallback<Void> callback, AlfredTimeZone timeZone);
}
