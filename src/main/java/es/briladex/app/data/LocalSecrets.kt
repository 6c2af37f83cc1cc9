/*
 * Turns strings into a three-part text token and back. encrypt first creates an RSA key pair in
 * the AndroidKeyStore if none exists, then seals the value with a fresh AES-GCM key and wraps that
 * key with the RSA public key. decrypt splits the token and unwraps the key with the private key.
 */
package es.briladex.app.data

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * Cifrado local de valores: cada entrada usa una clave AES propia, envuelta por una
 * clave RSA del AndroidKeyStore.
 */
class LocalSecrets(private val context: Context) {
    private val alias = "lion_session_v1"

    private val store: KeyStore by lazy {
        KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
    }

    private fun ensureKey() {
        // The pair is created only once per alias, and later calls reuse the stored pair.
        if (store.containsAlias(alias)) return
        val start = Calendar.getInstance()
        // The certificate runs from now until thirty years later.
        val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
        val spec = KeyPairGeneratorSpec.Builder(context)
            .setAlias(alias)
            .setSubject(X500Principal(""))
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(start.time)
            .setEndDate(end.time)
            .build()
        KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply {
            initialize(spec)
            generateKeyPair()
        }
    }

    @Synchronized
    fun encrypt(value: String): String {
        ensureKey()
        // Each call makes a new 128-bit AES key, so no two tokens share a data key.
        val dataKey = KeyGenerator.getInstance("AES").apply { init(128) }.generateKey()
        val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, dataKey) }
        val wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
            init(Cipher.ENCRYPT_MODE, store.getCertificate(alias).publicKey)
        }
        val parts = listOf(
            wrap.doFinal(dataKey.encoded),
            gcm.iv,
            gcm.doFinal(value.toByteArray()),
        )
        // The token holds the wrapped key, the GCM IV and the ciphertext with its tag, in that
        // order. Each part is Base64 without line breaks, and the parts are joined by dots.
        return parts.joinToString(".") { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    fun decrypt(value: String): String {
        // Expects the three dot-separated parts in the order encrypt writes them, and a key pair
        // already created by an earlier encrypt call.
        val parts = value.split(".").map { Base64.decode(it, Base64.NO_WRAP) }
        val unwrap = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
            init(Cipher.DECRYPT_MODE, store.getKey(alias, null))
        }
        val raw = SecretKeySpec(unwrap.doFinal(parts[0]), "AES")
        val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The 128-bit tag length matches the default tag that encrypt's GCM cipher appends.
            init(Cipher.DECRYPT_MODE, raw, GCMParameterSpec(128, parts[1]))
        }
        return String(gcm.doFinal(parts[2]))
    }
}
