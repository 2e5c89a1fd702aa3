package com.mivora.app.push

import com.mivora.app.data.ServerAddress
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.security.PrivateKey

/** Decrypts push records and resolves the links they carry. */
object PushMessageDecoder {

    /** Decryption or payload-shape failure. */
    class Undecodable(message: String) : Exception(message)

    /**
     * Extra fields in a payload are ignored instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Decode with the secrets keyed by their position in the list. */
    fun decode(
        record: ByteArray,
        privateKey: PrivateKey,
        publicKeyBytes: ByteArray,
        authSecrets: List<ByteArray>,
    ): DecodedPush = decodeForRoutes(
        record = record,
        privateKey = privateKey,
        publicKeyBytes = publicKeyBytes,
        authSecrets = authSecrets.mapIndexed { index, secret -> index.toString() to secret }.toMap(),
    )

    /**
     * Try each route's auth secret in turn; the first one that yields a
     * payload with text wins, together with its index and route key.
     */
    fun decodeForRoutes(
        record: ByteArray,
        privateKey: PrivateKey,
        publicKeyBytes: ByteArray,
        authSecrets: Map<String, ByteArray>,
    ): DecodedPush {
        // An empty map fails here, before any decryption is tried.
        if (authSecrets.isEmpty()) throw Undecodable("no auth secret is enrolled")

        var lastError: String? = null
        // The index follows the map's iteration order. From decode, secrets [a, b] become keys "0"
        // and "1", so a match on b gives index 1 and key "1".
        for ((index, entry) in authSecrets.entries.withIndex()) {
            try {
                val plaintext = PushCrypto.decrypt(record, privateKey, publicKeyBytes, entry.value)
                val payload = runCatching {
                    json.decodeFromString(PushPayload.serializer(), plaintext.toString(Charsets.UTF_8))
                }.getOrElse { throw Undecodable("payload is not the expected JSON") }
                // A payload with no text cannot be shown.
                if (payload.title.isBlank() && payload.body.isBlank()) {
                    throw Undecodable("payload has no text")
                }
                return DecodedPush(payload, index, entry.key)
            } catch (error: Exception) {
                // Only the last failure message is kept for the final error.
                lastError = error.message
            }
        }
        throw Undecodable("record did not match any enrolled secret: ${lastError ?: "unknown"}")
    }

    /**
     * Resolve a payload's URL against this server's mount, refusing anything
     * that escapes it. An empty URL means the mount itself.
     */
    fun resolve(payload: PushPayload, origin: String, mountPrefix: String): String? {
        val base = origin.toHttpUrlOrNull() ?: return null
        // The document URL is the origin with its path replaced by the mount prefix and no query
        // or fragment.
        val doc = base.newBuilder()
            .encodedPath(PushRouting.mountPrefix(mountPrefix))
            .query(null)
            .fragment(null)
            .build()
        val raw = payload.url.trim()
        val target = when {
            raw.isEmpty() -> doc
            // A protocol-relative URL names a host, not a path.
            raw.startsWith("//") -> return null
            // A path-absolute URL keeps the origin's scheme and host.
            raw.startsWith("/") -> doc.resolve(raw)
            else -> raw.toHttpUrlOrNull()
        } ?: return null
        // Any target outside the document's mount, including one on another host, is refused.
        if (!ServerAddress.isWithinMount(target, doc)) return null
        return target.toString()
    }
}
