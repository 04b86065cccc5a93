/*
 * Handles the reply notification to BleConnectionManager.authenticate. Bytes 4 to 19 of the reply
 * are checked by the owner's keyStore, and the listener gets the stored session key on a pass or
 * RESPONSE_ILLEGAL_FORMAT otherwise. Transport errors reach the listener unchanged.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;

public final class AuthResponseCallback extends BaseLockDevice.NotifyCallback {
    public final BleConnectionManager owner;

    public final AlfredCallback listener;

    public AuthResponseCallback(BleConnectionManager owner, AlfredCallback listener) {
        owner.super();
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void handleAbnormal(AlfredError error) {
        if (listener != null) {
            listener.onFail(error);
        }
    }

    @Override
    public final void handleReceived(byte[] receivedData) {
        byte[] encryptedB = new byte[16];
        // A reply shorter than 20 bytes makes this copy throw.
        System.arraycopy(receivedData, 4, encryptedB, 0, 16);
        if (owner.keyStore.verifySessionKey(encryptedB)) {
            if (listener != null) {
                listener.onSucc(owner.keyStore.sessionKey);
            }
        } else {
            if (listener != null) {
                listener.onFail(AlfredError.RESPONSE_ILLEGAL_FORMAT);
            }
        }
    }
}
