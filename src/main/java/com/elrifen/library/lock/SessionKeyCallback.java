/*
 * Turns the reply notification to a session-key request into a 4-byte session key. Bytes 4 to 19
 * of the reply are decrypted with the stored keyA zero-padded to 16 bytes. Bytes 1 to 4 of the
 * result are stored in the owner's keyStore and passed to the callback. A missing keyA or a failed
 * decryption gives RESPONSE_ILLEGAL_FORMAT and leaves any earlier session key in place. Transport
 * errors reach the callback unchanged.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.util.CommonUtils;

import java.util.Arrays;

public final class SessionKeyCallback extends BaseLockDevice.NotifyCallback {
    public final BleConnectionManager owner;
    public final AlfredCallback callback;

    public SessionKeyCallback(BleConnectionManager owner, AlfredCallback callback) {
        owner.super();
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void handleAbnormal(AlfredError error) {
        if (callback != null) {
            callback.onFail(error);
        }
    }

    @Override
    public final void handleReceived(byte[] receivedData) {
        byte[] encryptedB = new byte[16];
        boolean succ = false;
        // A reply shorter than 20 bytes makes this copy throw.
        System.arraycopy(receivedData, 4, encryptedB, 0, 16);
        if (owner.keyStore.keyA != null) {
            // the stored key is zero-padded to 16 bytes before decrypting
            byte[] paddedKey = new byte[16];
            Arrays.fill(paddedKey, (byte) 0x00);
            byte[] key = owner.keyStore.keyA;
            // A keyA longer than 16 bytes makes this copy throw.
            System.arraycopy(key, 0, paddedKey, 0, key.length);
            byte[] decrypted = LockFrameUtils.decryptPayload(encryptedB, paddedKey);
            if (decrypted != null) {
                // the session key is carried in bytes 1..4 of the decrypted response
                owner.keyStore.sessionKey = new byte[4];
                System.arraycopy(decrypted, 1, owner.keyStore.sessionKey, 0, 4);
                CommonUtils.bytesToHex(owner.keyStore.sessionKey);
                succ = true;
            }
        }
        if (succ) {
            if (callback != null) {
                callback.onSucc(owner.keyStore.sessionKey);
            }
        } else {
            if (callback != null) {
                callback.onFail(AlfredError.RESPONSE_ILLEGAL_FORMAT);
            }
        }
    }
}
