package com.elrifen.library.lock;

/**
 * Only keeps the connect task; it declares no methods of its own.
 */
public final class ConnectScanListener implements BleScanner2.ScanListener {

    public final KdsLockManager.ConnectTask task;

    public ConnectScanListener(KdsLockManager.ConnectTask task) {
        this.task = task;
    }

}
