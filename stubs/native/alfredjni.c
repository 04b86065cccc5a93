/*
 * Stand-in for the vendor's native library "alfredjni" (loaded by the unchanged
 * com.elrifen.library.jni.JNIUtils). The real library can't be had; this one does its crypto by
 * calling javax.crypto back through JNI:
 *  - payloads: AES/ECB/NoPadding under the 16-byte key the caller gives;
 *  - texts: AES/ECB/PKCS5Padding under this stand-in's own key (reversible, not the vendor's);
 *  - getSSHKey: the password of the bridge stand-in's SSH server.
 */
#include <jni.h>
#include <string.h>

static const char TEXT_KEY[16] = "standin-text-key";
static const char SSH_KEY[] = "bridge-standin-ssh";

static jbyteArray bytes(JNIEnv *env, const char *data, jsize len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
    return out;
}

/* Cipher.getInstance(transform).init(mode, new SecretKeySpec(key, "AES")).doFinal(src) */
static jbyteArray aes(JNIEnv *env, const char *transform, jint mode, jbyteArray key, jbyteArray src) {
    if (src == NULL || key == NULL) return NULL;
    jclass cipherClass = (*env)->FindClass(env, "javax/crypto/Cipher");
    jclass specClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    if (cipherClass == NULL || specClass == NULL) return NULL;
    jmethodID getInstance = (*env)->GetStaticMethodID(env, cipherClass, "getInstance",
            "(Ljava/lang/String;)Ljavax/crypto/Cipher;");
    jmethodID init = (*env)->GetMethodID(env, cipherClass, "init", "(ILjava/security/Key;)V");
    jmethodID doFinal = (*env)->GetMethodID(env, cipherClass, "doFinal", "([B)[B");
    jmethodID specInit = (*env)->GetMethodID(env, specClass, "<init>", "([BLjava/lang/String;)V");
    jobject cipher = (*env)->CallStaticObjectMethod(env, cipherClass, getInstance,
            (*env)->NewStringUTF(env, transform));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jobject spec = (*env)->NewObject(env, specClass, specInit, key, (*env)->NewStringUTF(env, "AES"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallVoidMethod(env, cipher, init, mode, spec);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (jbyteArray) (*env)->CallObjectMethod(env, cipher, doFinal, src);
}

JNIEXPORT jbyteArray JNICALL Java_com_elrifen_library_jni_JNIUtils_getSSHKey(JNIEnv *env, jclass cls) {
    return bytes(env, SSH_KEY, (jsize) strlen(SSH_KEY));
}

JNIEXPORT jbyteArray JNICALL Java_com_elrifen_library_jni_JNIUtils_encryptPayload(
        JNIEnv *env, jclass cls, jbyteArray src, jbyteArray key) {
    return aes(env, "AES/ECB/NoPadding", 1, key, src);
}

JNIEXPORT jbyteArray JNICALL Java_com_elrifen_library_jni_JNIUtils_decryptPayload(
        JNIEnv *env, jclass cls, jbyteArray src, jbyteArray key) {
    return aes(env, "AES/ECB/NoPadding", 2, key, src);
}

JNIEXPORT jbyteArray JNICALL Java_com_elrifen_library_jni_JNIUtils_encryptText(
        JNIEnv *env, jclass cls, jbyteArray src) {
    return aes(env, "AES/ECB/PKCS5Padding", 1, bytes(env, TEXT_KEY, 16), src);
}

JNIEXPORT jbyteArray JNICALL Java_com_elrifen_library_jni_JNIUtils_decryptText(
        JNIEnv *env, jclass cls, jbyteArray src) {
    return aes(env, "AES/ECB/PKCS5Padding", 2, bytes(env, TEXT_KEY, 16), src);
}
