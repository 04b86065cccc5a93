/*
 * Turns text into Base64 AES-GCM ciphertext and back under a key made by hashing a salt, and
 * produces lowercase hex digests and HMACs. encrypt and decrypt both derive their key through
 * cipher(), so text decrypts only with the salt it was encrypted under. The IV travels as the
 * first 12 bytes of the encoded output. encrypt, decrypt, sha256Hex and hmacSha256 catch every
 * exception and return null.
 */
package com.elrifen.library.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Token storage crypto (AES-GCM under SHA-256 of the account salt, Base64) and the request
 * signing digests (SHA-256, HMAC-SHA256, lowercase hex).
 */
public final class CryptoUtils {
    /**
     * One shared generator supplies both the per-message IVs and new salts.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Null or empty text, or any failure, gives null.
     */
    public static String encrypt(String plain, String salt) {
        if (plain == null || plain.isEmpty()) return null;
        try {
            // A fresh random IV on each call makes the same text and salt encrypt differently each
            // time.
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, salt, iv);
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is IV, then ciphertext with its 16-byte tag: for "abc" that is 12+3+16 = 31
            // bytes, or 44 Base64 characters.
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String cipherText, String salt) {
        if (cipherText == null || cipherText.isEmpty()) return null;
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            // The first 12 bytes are taken back as the IV; input under 12 bytes gives a negative
            // length below, which throws and returns null.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, salt, java.util.Arrays.copyOf(in, 12));
            // A wrong salt or altered text fails the GCM tag check here and also ends in null.
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String salt, byte[] iv) throws Exception {
        // The 32-byte digest gives an AES-256 key; a null salt is hashed as the text "null".
        byte[] key = MessageDigest.getInstance("SHA-256").digest(String.valueOf(salt).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    public static String generateSalt() {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        // 16 random bytes become 32 hex characters.
        return hex(salt);
    }

    /**
     * Null is hashed as the empty text.
     */
    public static String sha256Hex(String text) {
        try {
            // The 32-byte digest becomes 64 hex characters.
            return hex(MessageDigest.getInstance("SHA-256").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    public static String hmacSha256(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A null key or message throws here, so the method returns null.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The signature of a guest token's content under the guest key.
     */
    public static String sign(String key, String content) {
        return hmacSha256(key, content);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x prints each signed byte as unsigned two-digit hex, so -1 becomes ff and 10 becomes
        // 0a.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
