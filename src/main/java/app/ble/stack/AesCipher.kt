/*
 * Performs AES encryption and decryption through javax.crypto, reached through the shared
 * AesOperations instance in the companion object. Each call builds a fresh Cipher from an
 * "AES/mode/padding" transformation. With the enums as they stand that is always
 * "AES/CBC/NoPadding", so input must be a whole number of 16-byte blocks and the IV must be 16
 * bytes. Security failures are logged and rethrown as IllegalStateException.
 */
package app.ble.stack

import justin.logging.Logger
import justin.logging.LoggerFactory
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesCipher {
    class AesOperations internal constructor() {
        private fun getLogger(): Logger {
            return LoggerFactory.getLogger(AesCipher::class.java)
        }

        /**
         * Returns the companion's blankKey array itself, not a copy.
         */
        fun getKey() : ByteArray {
            return getBlankKey()
        }

        fun decrypt(input: ByteArray, key: ByteArray?, iv: ByteArray, cipherMode: CipherMode, padding: Padding) : ByteArray {
            try {
                // A null key makes SecretKeySpec throw IllegalArgumentException, which the catch
                // below does not handle.
                val aesKey = SecretKeySpec(key, Algorithm.AES.toString())

                val alg = String.format("%1\$s/%2\$s/%3\$s", Algorithm.AES, cipherMode.toString(), padding)

                val cipher = Cipher.getInstance(alg)

                cipher.init(Cipher.DECRYPT_MODE, aesKey, IvParameterSpec(iv))
                return cipher.doFinal(input)!!
            } catch (e2: GeneralSecurityException) {
                getLogger().error("Error decrypting AES 128", e2)
                // Callers see an IllegalStateException that wraps the cause, such as a bad key
                // length or input that does not fill whole blocks.
                throw IllegalStateException(e2)
            }
        }

        /**
         * Padding defaults to NoPadding here, but decrypt requires it explicitly.
         */
        fun encrypt(input: ByteArray, key: ByteArray?, iv: ByteArray, cipherMode: CipherMode, padding: Padding = Padding.NoPadding) : ByteArray {
            try {
                val aesKey = SecretKeySpec(key, Algorithm.AES.toString())

                val alg = String.format("%1\$s/%2\$s/%3\$s", Algorithm.AES, cipherMode.toString(), padding)

                val cipher = Cipher.getInstance(alg)

                cipher.init(Cipher.ENCRYPT_MODE, aesKey, IvParameterSpec(iv))
                return cipher.doFinal(input)!!
            } catch (e2: GeneralSecurityException) {
                getLogger().error("Error encrypting AES 128", e2)
                throw IllegalStateException(e2)
            }
        }
    }

    enum class Algorithm {
        AES
    }

    enum class Padding {
        NoPadding
    }

    enum class CipherMode {
        CBC
    }

    companion object
    {
        val instance = AesOperations()
        private val blankKey = byteArrayOf(-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1)

        fun getBlankKey(): ByteArray {
            return blankKey
        }
    }
}
