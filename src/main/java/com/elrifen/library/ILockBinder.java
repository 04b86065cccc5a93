/*
 * Registers a lock from a master code; the listener gets the bound device with its access data, or
 * an error with the device id.
 */
package com.elrifen.library;

import com.elrifen.library.model.AlfredBinderDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockAccessData;

public interface ILockBinder {
    void register(String masterCode);

    interface IListener {
        void onRegisterError(String deviceId, AlfredError error);

        void onRegisterSuccess(AlfredBinderDevice device, AlfredLockAccessData accessData);
    }
}
