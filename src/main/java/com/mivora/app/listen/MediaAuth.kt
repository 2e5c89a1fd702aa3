package com.mivora.app.listen

import com.mivora.app.data.Connection
import com.mivora.app.data.ServerAddress
import com.mivora.app.data.ServerKind
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor

/**
 * Decides when Listen may attach a connection's token to a media request.
 * The credential is attached only when the target URL lies within the
 * connection's mount (same origin and a path under the mount path).
 *
 * The token is sent as a Cookie scoped to the mount path; hub connections use
 * the "term_llm_hub_token" cookie, all others "term_llm_token".
 */
class MediaAuth(
    private val connections: () -> List<Connection>,
    private val tokenFor: (connectionId: String) -> String?,
) {
    /** A header to attach and the origin it was built for. */
    data class Credential(
        val header: String,
        val value: String,
        /** Origin the credential was built for — the redirect guard re-checks it. */
        val origin: String,
    )

    /**
     * The credential [url] should carry, or null when it must go out bare.
     * Connections matching [sourceId] are tried first; with no match, every
     * connection is checked.
     */
    fun credentialFor(url: String, sourceId: String?): Credential? {
        /**
         * A URL that does not parse gets no credential, so the request goes out bare.
         */
        val target = runCatching { url.toHttpUrl() }.getOrNull() ?: return null
        /**
         * Falls back to all connections when sourceId is null or unmatched; the first in list
         * order passing every check wins.
         */
        val owners = connections()
            .filter { it.id == sourceId }
            .ifEmpty { connections() }
        for (connection in owners) {
            val server = runCatching { connection.url.toHttpUrl() }.getOrNull() ?: continue
            if (!ServerAddress.isWithinMount(target, server)) continue
            // Skipped, not fatal: a later connection covering the same URL can still supply its
            // token.
            val token = tokenFor(connection.id) ?: continue
            val cookieName = if (connection.kind == ServerKind.HUB) {
                "term_llm_hub_token"
            } else {
                "term_llm_token"
            }
            val mount = ServerAddress.mountPath(server)
            // Trailing slash limits the cookie to paths under the mount: mount "/hub" gives
            // "Path=/hub/", an empty mount gives "/".
            val path = if (mount.isEmpty()) "/" else "$mount/"
            return Credential(
                HEADER_COOKIE,
                "$cookieName=$token; Path=$path",
                ServerAddress.origin(server),
            )
        }
        return null
    }

    /**
     * Strips the Cookie and Authorization headers from any request whose origin
     * differs from [originalOrigin], so a redirect cannot carry the token to
     * another host, scheme or port.
     */
    fun redirectGuard(originalOrigin: String): Interceptor = Interceptor { chain ->
        val next = chain.request()
        // Exact match with the original origin; a different scheme, host or port loses both
        // headers.
        if (ServerAddress.origin(next.url) == originalOrigin) {
            chain.proceed(next)
        } else {
            chain.proceed(
                next.newBuilder()
                    .removeHeader(HEADER_COOKIE)
                    .removeHeader(HEADER_AUTH)
                    .build(),
            )
        }
    }

    companion object {
        const val HEADER_AUTH = "Authorization"
        const val HEADER_COOKIE = "Cookie"
    }
}
