/*
 * Keeps the signed-in UserSession across app restarts. save turns it into JSON, encrypts it with
 * an AES-GCM key held in the Android Keystore, and stores the Base64 result with a save timestamp
 * in private SharedPreferences. restore reverses these steps using the same key from key(), which
 * creates the key on first use. restore wipes sessions older than MAX_AGE, and any failure while
 * reading back gives null instead of an exception.
 */
package com.shop.btofbagsystemdemo.mobile

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

object SessionStore {
    private const val PREFS = "btof_session"
    private const val PAYLOAD = "payload"
    private const val SAVED_AT = "saved_at"
    private const val KEY_ALIAS = "btof_session_key"
    /**
     * Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
     */
    private const val MAX_AGE = 30L * 24 * 60 * 60 * 1000

    fun save(context: Context, session: UserSession) {
        val json = JSONObject()
            .put("token", session.token)
            .put("name", session.name)
            .put("phone", session.phone)
            .put("role", session.role)
            .putNullable("factoryId", session.factoryId)
            .putNullable("userId", session.userId)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed here, so the cipher makes its own; it has to be read back from cipher.iv
        // after init so that restore can decrypt.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // Stored layout: 12-byte IV followed by the ciphertext
        val payload = Base64.encodeToString(cipher.iv + cipher.doFinal(json), Base64.NO_WRAP)
        // Payload and timestamp are written in the same edit, so the age check in restore applies
        // to this payload.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(PAYLOAD, payload).putLong(SAVED_AT, System.currentTimeMillis()).apply()
    }

    fun restore(context: Context): UserSession? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing timestamp reads as 0, so the difference far exceeds MAX_AGE and an empty store
        // counts as expired and is cleared.
        if (System.currentTimeMillis() - prefs.getLong(SAVED_AT, 0L) >= MAX_AGE) {
            clear(context)
            return null
        }
        // A missing or corrupt payload, a blob that fails GCM authentication, or JSON without a
        // token throws inside this block and becomes null.
        return runCatching {
            val bytes = Base64.decode(prefs.getString(PAYLOAD, null), Base64.DEFAULT)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Splits the stored layout: the first 12 bytes are the IV, and the 128-bit tag is
            // checked when doFinal runs.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes, 0, 12))
            // Decrypts only the bytes after the IV; name, phone and role are read with optString,
            // so only token is required.
            val json = JSONObject(String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8))
            UserSession(
                json.getString("token"),
                json.optString("name"),
                json.optString("phone"),
                json.optString("role"),
                json.optLongOrNull("factoryId"),
                json.optLongOrNull("userId")
            )
        }.getOrNull()
    }

    fun clear(context: Context) {
        // Removes every entry in this preferences file, SAVED_AT included; the keystore key itself
        // is left in place.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The key is created once for this alias and then reused, so sessions saved earlier stay
        // decryptable while the key exists.
        if (!store.containsAlias(KEY_ALIAS)) {
            val spec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
            // Generating through the keystore provider stores the key under KEY_ALIAS, which the
            // getEntry call below then reads.
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply { init(spec); generateKey() }
        }
        return (store.getEntry(KEY_ALIAS, null) as KeyStore.SecretKeyEntry).secretKey
    }
}
