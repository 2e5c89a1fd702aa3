package com.mivora.app.push

import android.content.Context
import java.io.File
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The device's push identity: one P-256 key pair shared by every route, plus a per-route auth
 * secret and device token. Persisted in `filesDir/push/identity.json`; the key pair and the
 * install id are created on first use.
 */
class PushIdentity(context: Context) {

    /** What a page's subscription and the legacy single-route migration read. */
    data class Record(
        /** b64url of the 65-byte uncompressed public point; "" before any key pair exists. */
        val publicKey: String,
        val endpoint: String?,
        val pushEndpoint: String?,
        val relay: String?,
        val deviceSecret: String?,
        /** The legacy single-route auth secret (b64url), the fallback of the source route. */
        val legacyAuthSecret: String?,
    )

    /** One route's secrets. */
    @Serializable
    data class RouteIdentity(val authSecret: String, val deviceToken: String)

    @Serializable
    private data class Stored(
        val privateKey: String? = null,
        val publicKey: String? = null,
        val installId: String? = null,
        val routes: Map<String, RouteIdentity> = emptyMap(),
        // Legacy single-route fields.
        val endpoint: String? = null,
        val pushEndpoint: String? = null,
        val relay: String? = null,
        val deviceSecret: String? = null,
        val authSecret: String? = null,
    )

    private val file = File(context.filesDir, "push/identity.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val random = SecureRandom()

    val windowId: String by lazy { PushCrypto.windowId(installId()) }

    @Synchronized
    fun load(): Record {
        val s = read()
        return Record(s.publicKey.orEmpty(), s.endpoint, s.pushEndpoint, s.relay, s.deviceSecret, s.authSecret)
    }

    /** The route's token and auth secret, created (with the key pair, if none) on first use. */
    @Synchronized
    fun ensure(routeKey: String): RouteIdentity {
        var s = withKeys(read())
        val route = s.routes[routeKey] ?: RouteIdentity(randomB64(16), randomB64(32))
        s = s.copy(routes = s.routes + (routeKey to route))
        write(s)
        return route
    }

    /** The route's auth secret, or null if it was never ensured; "source" falls back to the legacy secret. */
    @Synchronized
    fun authSecret(routeKey: String, record: Record): ByteArray? {
        val secret = read().routes[routeKey]?.authSecret
            ?: record.legacyAuthSecret.takeIf { routeKey == PushCenter.ROUTE }
            ?: return null
        return runCatching { PushCrypto.base64UrlDecode(secret) }.getOrNull()
    }

    /** Move the secret and token of [fromRoute] to [toRoute]. */
    @Synchronized
    fun adoptSecret(fromRoute: String, toRoute: String) {
        val s = read()
        val moved = s.routes[fromRoute]
            ?: s.authSecret?.takeIf { fromRoute == PushCenter.ROUTE }?.let { RouteIdentity(it, randomB64(32)) }
            ?: return
        write(
            s.copy(
                routes = s.routes - fromRoute + (toRoute to moved),
                authSecret = if (fromRoute == PushCenter.ROUTE) null else s.authSecret,
            ),
        )
    }

    @Synchronized
    fun forgetSecret(routeKey: String) {
        val s = read()
        write(
            s.copy(
                routes = s.routes - routeKey,
                authSecret = if (routeKey == PushCenter.ROUTE) null else s.authSecret,
            ),
        )
    }

    /** The device private key (PKCS#8), for `KeyAgreement("ECDH")`. */
    @Synchronized
    fun privateKey(): PrivateKey {
        val s = read().let { if (it.privateKey == null) withKeys(it).also(::write) else it }
        val der = PushCrypto.base64UrlDecode(s.privateKey!!)
        return KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der))
    }

    @Synchronized
    private fun installId(): String {
        val s = read()
        s.installId?.let { return it }
        val id = UUID.randomUUID().toString()
        write(s.copy(installId = id))
        return id
    }

    private fun withKeys(s: Stored): Stored {
        if (s.privateKey != null && !s.publicKey.isNullOrBlank()) return s
        val pair = PushCrypto.generateKeyPair()
        return s.copy(
            privateKey = PushCrypto.base64Url(pair.private.encoded),
            publicKey = PushCrypto.base64Url(PushCrypto.publicKeyBytes(pair.public)),
        )
    }

    private fun randomB64(size: Int): String =
        PushCrypto.base64Url(ByteArray(size).also { random.nextBytes(it) })

    private fun read(): Stored {
        if (!file.exists()) return Stored()
        return runCatching { json.decodeFromString(Stored.serializer(), file.readText()) }.getOrDefault(Stored())
    }

    // tmp-then-rename, as the other push stores do.
    private fun write(next: Stored) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        val text = json.encodeToString(Stored.serializer(), next)
        tmp.writeText(text)
        if (!tmp.renameTo(file)) {
            file.writeText(text)
            tmp.delete()
        }
    }
}
