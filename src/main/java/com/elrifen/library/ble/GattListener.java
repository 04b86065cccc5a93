package com.elrifen.library.ble;

import com.elrifen.library.model.AlfredError;

/**
 * Listener for GATT connection results.
 */
public interface GattListener {

    void onConnected();

    void onConnectedUpdateMode();

    void onConnFail(AlfredError error);
}
