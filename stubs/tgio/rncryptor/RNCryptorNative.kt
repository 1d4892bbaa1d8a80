/*
 * Stand-in for tgio's rncryptor-native, whose native libraries cannot load on this JVM. It holds
 * just the decrypt call the app makes and hands the work on to JNCryptor (RNCryptor data format
 * v3): Base64 text in, plain text out.
 */
package tgio.rncryptor

import android.util.Base64
import org.cryptonode.jncryptor.AES256JNCryptor

class RNCryptorNative {
    fun decrypt(encrypted: String, password: String): String =
        String(AES256JNCryptor().decryptData(Base64.decode(encrypted, Base64.DEFAULT), password.toCharArray()), Charsets.UTF_8)
}
