/*
 * Runs a session's connect request. It checks access and the current link, and reports success at
 * once when the device is already connected. Otherwise it starts the single shared BleScanner2
 * scan aimed at the owner's device ID and hands the results to a ConnectScanListener. Every other
 * outcome ends in the owner's failConnect, which reports to the pending connect request.
 */
package com.elrifen.library.lock;

import com.elrifen.library.callback2.VarargsTask;
import com.elrifen.library.model.AlfredError;

public final class ConnectTask extends VarargsTask<Void> {
    final KdsLockManager owner;

    public ConnectTask(KdsLockManager owner) {
        this.owner = owner;
    }

    @Override
    public void execute(Void... params) {
        AlfredError error = owner.checkAccess();
        if (error == AlfredError.NONE_ERROR) {
            error = owner.checkConnection(owner.deviceId, true);
            if (error == AlfredError.NONE_ERROR) {
                owner.trace("\"%s\" was connected already", owner.deviceId);
                // Cleared before the callback runs, so a later failConnect finds no request and
                // reports nothing.
                owner.pendingConnect = null;
                if (owner.connectCallback != null) {
                    owner.connectCallback.onConnected(null);
                }
                return;
            } else if (error == AlfredError.CONNECTION_OCCUPIED) {
                // the connection is occupied, report it
            } else {
                if (BleScanner2.instance == null) {
                    synchronized (BleScanner2.class) {
                        if (BleScanner2.instance == null) {
                            BleScanner2.instance = new BleScanner2();
                        }
                    }
                }
                BleScanner2 scanner = BleScanner2.instance;
                ConnectScanListener listener = new ConnectScanListener(this);
                // Only one scan may run at a time. A scanner that already has a listener, or is
                // scanning, yields REQUEST_BUSYING instead.
                if (scanner.scanListener == null && !scanner.isScanning()) {
                    scanner.scanListener = listener;
                    scanner.targetDeviceId = owner.deviceId;
                    BleConnectionManager.getInstance().disconnect();
                    scanner.startScan();
                    return;
                }
                error = AlfredError.REQUEST_BUSYING;
            }
        }
        owner.failConnect(error);
    }
}
