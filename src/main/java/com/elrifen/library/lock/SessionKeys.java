/*
 * Holds a process-wide keyA, keyB and 4-byte session key. verifySessionKey joins keyA and keyB
 * into a 16-byte AES key and uses it to decrypt the session key the lock sends.
 * buildCommandPayload packs keyA plus either keyB or the session key into a 16-byte payload. So
 * keyA must be set before either call, and keyB before verification.
 */
package com.elrifen.library.lock;

import com.elrifen.library.util.CommonUtils;

import java.util.Arrays;

/**
 * 应用层会话密钥相关的类, 密钥A和B组成AES密钥, 用于解密门锁返回的会话密钥.
 */

public final class SessionKeys {

    public static volatile SessionKeys instance;

    public byte[] keyA;
    public byte[] keyB;
    public byte[] sessionKey;

    /**
     * Double-checked locking works here because instance is volatile. Only one thread creates the
     * object, and readers see it fully built.
     */
    public static SessionKeys getInstance() {
        if (instance == null) {
            synchronized (SessionKeys.class) {
                if (instance == null)
                    instance = new SessionKeys();
            }
        }
        return instance;
    }

    /**
     * Verify the session key.
     * @param encryptedSessionKey the encrypted session key frame
     * @return true if successful.
     */
    public boolean verifySessionKey(byte[] encryptedSessionKey) {
        if (encryptedSessionKey.length == 0)
            return false;
        if (keyA == null) {
            return false;
        }
        if (keyB == null) {
            return false;
        }
        // AESKey = (KeyA + KeyB)
        byte[] AESKey = new byte[16];
        for (int i = 0; i < AESKey.length; i++)
            AESKey[i] = 0;
        // keyA.length + keyB.length must not exceed 16, or arraycopy throws. For example, 8 + 8
        // fills the key exactly, while 6 + 6 leaves the last 4 bytes zero.
        System.arraycopy(keyA, 0, AESKey, 0, keyA.length);
        System.arraycopy(keyB, 0, AESKey, keyA.length, keyB.length);
        // 会话密钥解密 SessionKey = AES(AESKey, EncryptedSessionKey)[1,4]
        byte[] decryptedSessionKey = LockFrameUtils.decryptPayload(encryptedSessionKey, AESKey);
        if (decryptedSessionKey == null)
            return false;
        sessionKey = new byte[4];
        // The session key is bytes 1 to 4 of the decrypted block. The decrypted block must have at
        // least 5 bytes.
        System.arraycopy(decryptedSessionKey, 1, sessionKey, 0, 4);
        CommonUtils.bytesToHex(sessionKey);
        return true;
    }

    public byte[] buildCommandPayload(byte key) {
        if (keyA == null) return null;
        byte[] payload = new byte[16]; Arrays.fill(payload, (byte) 0);
        // The second key goes right after keyA. With an 8-byte keyA, key 0x01 and an 8-byte keyB
        // fill all 16 bytes. A 4-byte session key fills bytes 8 to 11 and leaves 12 to 15 zero.
        System.arraycopy(keyA, 0, payload, 0, keyA.length);
        // 0xAA gets no payload, 0x01 carries keyB, 0x13 carries keyA only, others carry the session key
        if (key == (byte) 0xAA) {
            return null;
        }
        if (key == 0x01) {
            if (keyB == null) return null;
            System.arraycopy(keyB, 0, payload, keyA.length, keyB.length);
        } else if (key != 0x13) {
            if (sessionKey == null) return null;
            System.arraycopy(sessionKey, 0, payload, keyA.length, sessionKey.length);
        }
        return payload;
    }

    /**
     * After clear, every verify or payload call returns false or null until keyA is set again.
     */
    public void clear() {
        keyA = null;
        keyB = null;
        sessionKey = null;
    }

    public void setKeyA(byte[] keyA) {
        // A null or empty argument is ignored and the previous key is kept. Otherwise the bytes
        // are copied, so later changes to the caller's array have no effect.
        if (keyA == null || keyA.length == 0) return;
        this.keyA = new byte[keyA.length];
        System.arraycopy(keyA, 0, this.keyA, 0, keyA.length);
        CommonUtils.bytesToHex(this.keyA);
    }

    public void setKeyB(byte[] keyB) {
        if (keyB == null || keyB.length == 0) return;
        this.keyB = new byte[keyB.length];
        System.arraycopy(keyB, 0, this.keyB, 0, keyB.length);
        CommonUtils.bytesToHex(this.keyB);
    }

}
