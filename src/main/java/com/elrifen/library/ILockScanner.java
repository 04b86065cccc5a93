/*
 * Starts a scan; the listener gets the found AlfredBleDevice list or an AlfredError.
 */
package com.elrifen.library;

import com.elrifen.library.model.AlfredBleDevice;
import com.elrifen.library.model.AlfredError;

import java.util.List;

public interface ILockScanner {
    void scan();

    interface IListener {
        void onScanError(AlfredError error);

        void onScanSuccess(List<AlfredBleDevice> devices);
    }
}
