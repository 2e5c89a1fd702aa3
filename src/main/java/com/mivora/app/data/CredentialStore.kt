/*
 * Stores tokens and session cookies in a private SharedPreferences file, each value sealed with
 * Tink AEAD and Base64-encoded. Writes go through put and reads through get; a value that is
 * missing, fails to decode or fails to decrypt reads as null. Session cookies are turned into JSON
 * before they are sealed.
 */
package com.mivora.app.data

import android.content.Context
import android.util.Base64
import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import com.mivora.app.auth.NativeLogin
import kotlinx.serialization.json.Json

/**
 * Per-connection tokens and native-login session cookies, encrypted at rest with an AES-GCM key
 * whose keyset is wrapped by an Android Keystore key. Synchronous and thread-safe, so a Worker
 * can read it too.
 */
class CredentialStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Built on first use; the class-wide lock keeps two instances from registering Tink or
     * creating the keyset at the same time.
     */
    private val aead: Aead by lazy {
        synchronized(CredentialStore::class.java) {
            AeadConfig.register()
            AndroidKeysetManager.Builder()
                .withSharedPref(context.applicationContext, KEYSET, KEYSET_PREFS)
                .withKeyTemplate(KeyTemplates.get("AES256_GCM"))
                .withMasterKeyUri(MASTER_KEY)
                .build()
                .keysetHandle
                .getPrimitive(RegistryConfiguration.get(), Aead::class.java)
        }
    }

    fun read(id: String): String? = get("token:$id")

    /** A null token deletes the stored one. */
    fun write(id: String, token: String?) = put("token:$id", token)

    /**
     * A stored cookie that no longer parses yields null instead of throwing.
     */
    fun readSession(id: String): NativeLogin.SessionCookie? = get("session:$id")?.let {
        runCatching { Json.decodeFromString(NativeLogin.SessionCookie.serializer(), it) }.getOrNull()
    }

    fun writeSession(id: String, cookie: NativeLogin.SessionCookie?) =
        put("session:$id", cookie?.let { Json.encodeToString(NativeLogin.SessionCookie.serializer(), it) })

    private fun get(key: String): String? {
        val stored = prefs.getString(key, null) ?: return null
        return runCatching {
            // The preference key is the associated data, so a ciphertext copied under another key
            // fails to decrypt and reads as null.
            String(aead.decrypt(Base64.decode(stored, Base64.NO_WRAP), key.toByteArray()), Charsets.UTF_8)
        }.getOrNull()
    }

    @Synchronized
    private fun put(key: String, value: String?) {
        if (value == null) {
            // commit() writes synchronously, so a read right after this call sees the new state.
            prefs.edit().remove(key).commit()
            return
        }
        val sealed = aead.encrypt(value.toByteArray(Charsets.UTF_8), key.toByteArray())
        prefs.edit().putString(key, Base64.encodeToString(sealed, Base64.NO_WRAP)).commit()
    }

    private companion object {
        const val PREFS = "credentials"
        const val KEYSET = "credentials_keyset"
        const val KEYSET_PREFS = "credentials_keys"
        const val MASTER_KEY = "android-keystore://mivora_credentials"
    }
}
