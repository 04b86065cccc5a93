/*
 * Exposes the native alfredjni library, loaded once when the class initializes: it returns stored
 * key material and encrypts or decrypts byte arrays, with or without a caller-supplied key.
 */
package com.elrifen.library.jni;

public final class JNIUtils {
	static {
		System.loadLibrary("alfredjni");
	}

	private JNIUtils() {
	}

	public static native byte[] getNaclPublicKey();

	public static native byte[] getNaclPrivateKey();

	public static native byte[] getSSHKey();

	public static native byte[] encryptPayload(byte src[], byte secretKey[]);

	public static native byte[] decryptPayload(byte[] src, byte secretKey[]);

	public static native byte[] encryptText(byte src[]);

	public static native byte[] decryptText(byte[] src);
}
