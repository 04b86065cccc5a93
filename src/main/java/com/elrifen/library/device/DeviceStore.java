/*
 * Keeps locks, bridges and kds locks in memory in static collections on SessionState, with locks
 * and bridges keyed by device ID. The put methods write under the map's own monitor and swallow
 * failures. The get methods read the maps directly. getDevices2 copies both maps into a new
 * AlfredDevices. getMasterId resolves an accessory through SessionState.deviceList.
 */
package com.elrifen.library.device;

import android.text.TextUtils;

import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.core.model.DeviceGeneralBean;
import com.elrifen.library.model.AlfredBridge;
import com.elrifen.library.model.AlfredDevices;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.session.SessionState;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import java9.util.stream.StreamSupport;

/**
 * 缓存设备信息到内存
 */
public final class DeviceStore extends AbstractDeviceManager {
    public static volatile DeviceStore instance;

    @Override
    public void putLock(AlfredLock lock) {
        // A null lock is dropped silently. Otherwise put replaces any earlier lock with the same
        // device ID.
        if (lock == null) return;
        Map<String, AlfredLock> map = SessionState.lockMap;
        // Synchronizes on the shared map object itself, so other code that locks that map is
        // serialized with this write.
        synchronized (map) {
            try {
                // Any exception from put is swallowed, so putLock never throws to its caller.
                map.put(lock.getDeviceID(), lock);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void putBridge(AlfredBridge bridge) {
        if (bridge == null) return;
        Map<String, AlfredBridge> map = SessionState.bridgeMap;
        synchronized (map) {
            try {
                // Same rule as putLock: a later bridge with the same ID replaces the earlier one,
                // and errors are swallowed.
                map.put(bridge.getDeviceID(), bridge);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public AlfredLock getLock(String deviceID) {
        // Returns null when no lock is cached under that ID.
        return SessionState.lockMap.get(deviceID);
    }

    @Override
    public AlfredBridge getBridge(String deviceID) {
        return SessionState.bridgeMap.get(deviceID);
    }

    public List<AlfredBridge> getBridges() {
        // Copies the current values into a new list, so later puts do not appear in it; the order
        // follows the map's iteration order.
        return StreamSupport.stream(SessionState.bridgeMap.entrySet()).map(Map.Entry::getValue).toList();
    }

    @Override
    public AlfredDevices getDevices2() {
        // Builds a new container on every call from fresh copies of both maps.
        AlfredDevices devices = new AlfredDevices();
        devices.setLocks(getLocks());
        devices.setBridges(getBridges());
        return devices;
    }

    public List<AlfredLock> getLocks() {
        return StreamSupport.stream(SessionState.lockMap.entrySet()).map(Map.Entry::getValue).toList();
    }

    @Override
    public List<KdsLock> getKdsLocks() {
        // Returns the live session list, not a copy, so a later removeKdsLock is visible through a
        // list a caller already holds.
        return SessionState.kdsLockList;
    }

    @Override
    public KdsLock getKdsLock(String kdsLockId) {
        // A null or empty ID returns null without scanning. Otherwise the first lock whose did
        // equals the ID is returned.
        if (!TextUtils.isEmpty(kdsLockId)) {
            for (KdsLock lock : SessionState.kdsLockList) {
                String did = lock.getDid();
                if (kdsLockId.equals(did)) {
                    return lock;
                }
            }
        }
        return null;
    }

    @Override
    public void removeKdsLock(String kdsLockId) {
        if (!TextUtils.isEmpty(kdsLockId)) {
            // Removing through the iterator avoids ConcurrentModificationException, and every
            // entry with a matching did is removed, not only the first.
            Iterator<KdsLock> it = SessionState.kdsLockList.iterator();
            while (it.hasNext()) {
                KdsLock lock = it.next();
                String did = lock.getDid();
                if (kdsLockId.equals(did)) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public String getMasterId(String accessoryId) {
        // Returns null when the device list has no general record for the accessory; otherwise
        // returns the record's master, which may itself be null.
        DeviceGeneralBean gen = SessionState.deviceList.getDeviceGeneral(accessoryId);
        return null == gen ? null : gen.getMaster();
    }
}
