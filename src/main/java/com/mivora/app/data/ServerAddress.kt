package com.mivora.app.data

import com.mivora.app.BuildConfig
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Rules for server addresses: parsing a typed address, its mount prefix and origin. */
object ServerAddress {
    private val localHosts = setOf("localhost", "127.0.0.1", "10.0.2.2")

    /**
     * A typed address as a URL: trimmed, `https://` added to a bare host, the path prefix kept.
     * HTTPS only; plain http only in debug builds and only for local development hosts.
     */
    fun parse(raw: String): HttpUrl? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        val withScheme = if ("://" in trimmed) trimmed else "https://$trimmed"
        val url = withScheme.toHttpUrlOrNull() ?: return null
        if (url.scheme == "https") return url
        return url.takeIf { BuildConfig.DEBUG && allowsLocalHttp(it.host) }
    }

    /** The path prefix without a trailing slash: "" at the root, "/work" for `…/work/`. */
    fun mountPath(url: HttpUrl): String = url.encodedPath.trimEnd('/')

    /** `scheme://host[:port]`, without the default port or a trailing slash, as JS `location.origin`. */
    fun origin(url: HttpUrl): String {
        val defaultPort = HttpUrl.defaultPort(url.scheme)
        val host = if (':' in url.host) "[${url.host}]" else url.host
        return if (url.port == defaultPort) "${url.scheme}://$host" else "${url.scheme}://$host:${url.port}"
    }

    /** A path that already includes the mount, resolved against the server's origin. */
    fun absolute(server: HttpUrl, path: String): HttpUrl? =
        server.newBuilder().encodedPath("/").query(null).fragment(null).build().resolve(path)

    /** Same scheme, host and port, and the path is the mount or lies under it. */
    fun isWithinMount(target: HttpUrl, server: HttpUrl): Boolean {
        if (target.scheme != server.scheme || !target.host.equals(server.host, ignoreCase = true) ||
            target.port != server.port
        ) return false
        val mount = mountPath(server)
        val path = target.encodedPath
        return mount.isEmpty() || path == mount || path.startsWith("$mount/")
    }

    /** Hosts that may be reached over plain http in debug builds. */
    fun allowsLocalHttp(host: String): Boolean = host.lowercase() in localHosts
}
