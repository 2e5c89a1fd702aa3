package com.mivora.app.listen

import com.mivora.app.data.Connection
import com.mivora.app.data.ServerAddress
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor

/**
 * Download-side authorization, as pure decisions over the credential supplied by [MediaAuth].
 *
 * When connections are configured, a credential is only handed out for a URL that lies within the mount of
 * the connection matching the source; an unknown source or a URL that fails to parse gets no credential.
 */
class DownloadAuth(private val mediaAuth: MediaAuth?, private val connections: () -> List<Connection> = { emptyList() }) {

    /** The `(header, value)` credential to attach to a GET of [url] for [sourceId], or null for none. */
    fun credentialFor(url: String, sourceId: String?): Pair<String, String>? {
        val source = mediaAuth ?: return null
        val id = sourceId?.takeUnless { it.isBlank() } ?: return null
        val configured = connections()
        // With no connections configured the mount check is skipped, and the credential source
        // alone decides.
        if (configured.isNotEmpty()) {
            // An id that matches no configured connection gets no credential, even when the source
            // would supply one.
            val owner = configured.firstOrNull { it.id == id } ?: return null
            val base = owner.url.toHttpUrlOrNull() ?: return null
            val target = url.toHttpUrlOrNull() ?: return null
            if (!ServerAddress.isWithinMount(target, base)) return null
        }
        val credential = source.credentialFor(url, id) ?: return null
        // An empty value counts as no credential, so a blank header is never attached.
        if (credential.value.isEmpty()) return null
        return credential.header to credential.value
    }

    /** The redirect guard for [origin], or null when there is no credential source. */
    fun redirectGuard(origin: String): Interceptor? = mediaAuth?.redirectGuard(origin)

    /** Credential supplier for downloads of [sourceId], or null when there is no auth or no source. */
    fun provider(sourceId: String?): ((String) -> Pair<String, String>?)? =
        if (mediaAuth == null || sourceId.isNullOrBlank()) null else { url -> credentialFor(url, sourceId) }
}
