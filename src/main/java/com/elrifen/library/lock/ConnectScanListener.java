/*
 * Keeps the ConnectTask it was created for and adds no scan handling of its own.
 */
package com.elrifen.library.lock;

public final class ConnectScanListener implements BleScanner2.ScanListener {

    public final ConnectTask task;

    public ConnectScanListener(ConnectTask task) {
        this.task = task;
    }

}
