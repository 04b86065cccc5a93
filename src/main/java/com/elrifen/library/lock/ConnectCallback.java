/*
 * Turns a found BLE device into a lock connection, or reports a failed connection to the manager's
 * registered callback.
 */
package com.elrifen.library.lock;

import com.elrifen.library.ILockConnecter;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredError;

public final class ConnectCallback implements AlfredCallback<AlfredBleDevice, AlfredError> {
    public final KdsLockManager manager;

    public ConnectCallback(KdsLockManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSucc(AlfredBleDevice device) {
        // The found device is paired with the manager's current lock model before the connection
        // is started.
        manager.connect(new LockDevice(device, manager.lock));
    }

    @Override
    public void onFail(AlfredError error) {
        ILockConnecter.IConnectCallback connectCallback = manager.connectCallback;
        if (connectCallback != null) {
            // No device is passed because none was found, and nothing happens if no connect
            // callback is registered.
            connectCallback.onConnectFailed(null, error);
        }
    }
}
