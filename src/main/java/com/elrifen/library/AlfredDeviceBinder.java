/*
 * Static factory that builds the gateway bridge binder, the lock scanner and the single BLE lock
 * binder, and returns each only through its library interface. Callers never see the concrete
 * classes. The private constructor means the class is used only through these static methods.
 */
package com.elrifen.library;

import android.content.Context;

import com.elrifen.library.business.wifidev.IAPDeviceBinder;
import com.elrifen.library.bridge.GatewayDevice;
import com.elrifen.library.lock.LockBinder;
import com.elrifen.library.lock.LockScannerImpl;
import com.elrifen.library.model.AlfredBleDevice;

public final class AlfredDeviceBinder {

    private AlfredDeviceBinder() {
    }

    public static IBridgeBinder buildBridge(Context context, IAPDeviceBinder.IListener dev) {
        return new GatewayDevice(context, dev);
    }

    public static ILockScanner buildScanner(Context context, ILockScanner.IListener groupScanner) {
        return new LockScannerImpl(groupScanner);
    }

    public static ILockBinder buildLock(Context context, AlfredBleDevice dev, ILockBinder.IListener binderListener) {
        return new LockBinder(dev, binderListener);
    }
}
