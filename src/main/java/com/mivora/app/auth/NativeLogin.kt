package com.mivora.app.auth

import com.mivora.app.data.ServerAddress
import com.mivora.app.data.ServerKind
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * Native sign-in handoff. The app opens the browser at [startUrl] with a PKCE
 * challenge, receives a one-time code on the callback, and redeems it together
 * with the verifier for the server's session cookie.
 */
object NativeLogin {
    const val CALLBACK_SCHEME = "mivora-auth"
    const val CALLBACK_HOST = "callback"
    /** How long a pending login stays valid. */
    private const val TICKET_LIFETIME_MS = 5 * 60_000L

    /** Client for the redeem call: never follows redirects, 30 s call timeout. */
    private val defaultClient by lazy {
        // Redirects are off so the code and verifier are never re-sent to another location.
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** Sign-in failure carrying a fixed user-facing message. */
    class LoginException(message: String) : IOException(message)

    /** In-flight native-login state for one connection. */
    data class Pending(
        val connectionId: String,
        val verifier: String,
        val challenge: String,
        val startedAt: Long = System.currentTimeMillis(),
    ) {
        /**
         * The comparison is strict, so a login exactly 300,000 ms old is still valid.
         */
        fun expired(now: Long = System.currentTimeMillis()): Boolean =
            (now - startedAt) > TICKET_LIFETIME_MS
    }

    /** Redeemed session cookie, stored under its own name. */
    @Serializable
    data class SessionCookie(
        val name: String,
        val value: String,
        val path: String,
        val expiresAt: Long? = null,
        val secure: Boolean = false,
    ) {
        /**
         * A null expiry never expires, and an expiry equal to now already counts as expired.
         */
        fun expired(now: Long = System.currentTimeMillis()): Boolean =
            expiresAt != null && expiresAt <= now
    }

    /** 32 independent bytes from the provided source: the verifier. */
    fun newVerifier(random: SecureRandom = SecureRandom()): String =
        ByteArray(32).also(random::nextBytes).let(::base64Url)

    /** base64url-no-padding(SHA-256(verifier US-ASCII)). */
    fun challenge(verifier: String): String =
        base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    fun begin(connectionId: String, random: SecureRandom = SecureRandom()): Pending {
        val verifier = newVerifier(random)
        // The challenge is derived from this verifier, so both must be kept together until redeem.
        return Pending(connectionId, verifier, challenge(verifier))
    }

    /** `<mount>/auth/native/{challenge}`. */
    fun startUrl(server: HttpUrl, challenge: String): HttpUrl =
        endpoint(server, "auth/native/$challenge")

    /** Endpoint under the server's mount path, with query and fragment cleared. */
    fun endpoint(server: HttpUrl, suffix: String): HttpUrl {
        val mount = ServerAddress.mountPath(server)
        return server.newBuilder()
            .encodedPath("$mount/$suffix")
            .query(null)
            .fragment(null)
            .build()
    }

    /** Session cookie name the server sets for a kind. */
    fun cookieName(kind: ServerKind): String = when (kind) {
        ServerKind.HUB -> "term_llm_hub_session"
        else -> "term_llm_web_session"
    }

    /**
     * Validate the exact callback shape and return the one-time code.
     * Rejects another scheme/host/path, a fragment, anything but exactly the
     * `state` and `code` parameters, and a state that is not this pending
     * login's challenge. The code must be canonical base64url for exactly
     * 32 bytes; it is returned still base64url-encoded, as sent to the redeem
     * endpoint.
     */
    fun parseCallback(callback: String, expectedChallenge: String): String? {
        val uri = runCatching { URI(callback) }.getOrNull() ?: return null
        if (uri.scheme != CALLBACK_SCHEME || uri.host != CALLBACK_HOST) return null
        if (!uri.rawPath.isNullOrEmpty() && uri.rawPath != "/") return null
        if (uri.rawFragment != null) return null
        val rawQuery = uri.rawQuery ?: return null
        val params = rawQuery.split('&').filter { it.isNotEmpty() }.map { pair ->
            val split = pair.indexOf('=')
            // Malformed percent escapes make `decode` fall back to the raw text, which then fails
            // the comparisons below.
            if (split < 0) pair to "" else decode(pair.substring(0, split)) to decode(pair.substring(split + 1))
        }
        // Exactly two non-empty pairs are allowed. With an extra parameter the count fails, and
        // with a repeated `state` or `code` the other name is missing, so the lookup below returns
        // null.
        if (params.size != 2) return null
        val state = params.firstOrNull { it.first == "state" }?.second ?: return null
        val code = params.firstOrNull { it.first == "code" }?.second ?: return null
        // The state must equal this login's challenge, so a callback begun for another pending
        // login is refused.
        if (state != expectedChallenge) return null
        val decoded = runCatching { Base64.getUrlDecoder().decode(code) }.getOrNull() ?: return null
        // Round-tripping rejects any code that is not the canonical unpadded encoding of 32 bytes,
        // such as padded input or stray trailing bits, so exactly one 43-character string is
        // accepted per code.
        if (decoded.size != 32 || base64Url(decoded) != code) return null
        return code
    }

    /**
     * Redeem at `/api/auth/native/redeem`, returning this server's session
     * cookie. Any response other than a 200 from the original endpoint with
     * `"ok": true` and a matching HttpOnly session cookie is a
     * [LoginException] with a fixed message; the raw response body is never
     * put into the user-facing message.
     */
    fun redeem(
        server: HttpUrl,
        kind: ServerKind,
        code: String,
        verifier: String,
        client: OkHttpClient = defaultClient,
    ): SessionCookie {
        val endpoint = endpoint(server, "api/auth/native/redeem")
        val body = buildJsonObject {
            put("code", code)
            put("code_verifier", verifier)
        }.toString()
        val request = Request.Builder()
            .url(endpoint)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Origin", ServerAddress.origin(server))
            .header("Accept", "application/json")
            .build()

        client.newCall(request).execute().use { response ->
            val rawBody = response.body?.string().orEmpty()
            // A non-200 or redirected response gets one fixed message; the
            // body is never echoed to the user.
            if (response.code != 200 || response.request.url != endpoint) {
                throw LoginException(INVALID_REDEEM)
            }
            // Malformed JSON, a non-object body, a missing `ok`, or a non-boolean `ok` all count
            // as failure.
            val ok = runCatching {
                Json.parseToJsonElement(rawBody).jsonObject["ok"]?.jsonPrimitive?.booleanOrNull == true
            }.getOrDefault(false)
            if (!ok) throw LoginException(INVALID_RESPONSE)

            val expectedCookieName = cookieName(kind)
            val expectedCookiePath = cookiePath(server)
            val localHttpException =
                server.scheme == "http" &&
                    ServerAddress.allowsLocalHttp(server.host)
            // Only a host-only match is accepted: exact name, the server host, the mount-scoped
            // path, and HttpOnly. Secure is required unless the server is plain http on a host
            // that `allowsLocalHttp` permits.
            val cookie = Cookie.parseAll(endpoint, response.headers).firstOrNull { candidate ->
                candidate.name == expectedCookieName &&
                    candidate.domain.equals(server.host, ignoreCase = true) &&
                    candidate.path == expectedCookiePath &&
                    (candidate.secure || localHttpException) &&
                    candidate.httpOnly
            } ?: throw LoginException(INVALID_RESPONSE)
            return SessionCookie(
                name = cookie.name,
                value = cookie.value,
                path = cookie.path,
                expiresAt = cookie.takeIf { it.persistent }?.expiresAt,
                secure = cookie.secure,
            )
        }
    }

    /** Set-Cookie style value for the WebView's cookie store, including the
     * cookie's own name. */
    fun webViewCookie(cookie: SessionCookie): String = buildString {
        append(cookie.name).append('=').append(cookie.value)
        append("; Path=").append(cookie.path)
        append("; HttpOnly")
        if (cookie.secure) append("; Secure")
        cookie.expiresAt?.let { expiry ->
            val seconds = (expiry - System.currentTimeMillis()).div(1000L).coerceAtLeast(1L)
            append("; Max-Age=").append(seconds)
        }
    }

    /** OkHttp cookie for the server host, built from a stored session cookie. */
    fun okHttpCookie(server: HttpUrl, cookie: SessionCookie): Cookie = Cookie.Builder()
        .name(cookie.name)
        .value(cookie.value)
        .domain(server.host)
        .path(cookie.path)
        .httpOnly()
        .apply {
            if (cookie.secure) secure()
            // Setting an expiry makes the OkHttp cookie persistent; without one it stays a session
            // cookie.
            cookie.expiresAt?.let { expiresAt(it) }
        }
        .build()

    /** Cookie scope path: the mount path with a trailing slash, or `/` for
     * origin-root servers. */
    fun cookiePath(server: HttpUrl): String =
        ServerAddress.mountPath(server).takeIf { it.isNotEmpty() }?.let { "$it/" } ?: "/"

    /** URL-safe base64 without padding. */
    internal fun base64Url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun decode(value: String) = runCatching {
        java.net.URLDecoder.decode(value, "UTF-8")
    }.getOrDefault(value)

    private const val INVALID_REDEEM =
        "The sign-in code expired or couldn't be redeemed. Retry sign-in."

    private const val INVALID_RESPONSE =
        "The server returned an invalid native login response. Update term-llm and retry."

}
