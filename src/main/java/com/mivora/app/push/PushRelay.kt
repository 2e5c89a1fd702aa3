package com.mivora.app.push

import com.mivora.app.BuildConfig
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The client side of the push-relay address handling.
 *
 * <base> is whatever string the user enters. It should be https. Plain http is
 * accepted only for a local relay in a debug build.
 */
object PushRelay {

    /**
     * The relay address pre-filled into the settings field in a debug build.
     * 10.0.2.2 is the emulator's alias for the host machine.
     */
    const val DEBUG_DEFAULT = "http://10.0.2.2:8081"

    /** Hosts that identify the device itself, and are plain-http material. */
    private val localHttpHosts = setOf("localhost", "127.0.0.1", "::1", "10.0.2.2")

    /** The pre-filled default for this build, or null in a release build. */
    fun defaultRelay(debug: Boolean = BuildConfig.DEBUG): String? =
        if (debug) DEBUG_DEFAULT else null

    /** Whether a host may be reached over plain http in this build. */
    fun allowsCleartext(host: String, debug: Boolean): Boolean =
        debug && host.lowercase() in localHttpHosts

    /**
     * The base URL the relay endpoints hang off, or null when the input must
     * not be used. The returned value is a canonical form without a trailing
     * slash.
     */
    fun normalize(input: String?, debug: Boolean = BuildConfig.DEBUG): String? {
        // Null and blank input are both refused.
        val raw = input?.trim().orEmpty()
        if (raw.isEmpty()) return null

        // A bare host is assumed to be https; anything that already names a
        // scheme is parsed exactly as written, so `ws://` is refused rather
        // than quietly rewritten into something else.
        val candidate = if ("://" in raw) raw else "https://$raw"
        val url = candidate.toHttpUrlOrNull() ?: return null

        if (url.host.isEmpty()) return null
        // Credentials, a query and a fragment are never part of a relay base.
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) return null
        if (url.query != null || url.fragment != null) return null

        // OkHttp gives an IPv6 host without brackets, which is why "::1" can match the local set.
        when (url.scheme) {
            "https" -> Unit
            // Cleartext is the exception, for a local relay in a debug build.
            "http" -> if (!allowsCleartext(url.host, debug)) return null
            else -> return null
        }

        return url.toString().trimEnd('/')
    }

    /**
     * Why a candidate was refused, for showing beside the field.
     */
    fun refusal(input: String?, debug: Boolean = BuildConfig.DEBUG): String {
        val raw = input?.trim().orEmpty()
        if (raw.isEmpty()) return "Enter the relay's address."
        // These steps must stay in step with normalize so the message fits the input it refused.
        val candidate = if ("://" in raw) raw else "https://$raw"
        val url = candidate.toHttpUrlOrNull() ?: return "That is not a URL."
        // Credentials are checked first, so they win over a cleartext complaint. A query, fragment
        // or empty host falls to the last branch.
        return when {
            url.username.isNotEmpty() || url.password.isNotEmpty() ->
                "A relay URL cannot carry a username or password."
            url.scheme == "http" && !allowsCleartext(url.host, debug) ->
                "Plain HTTP is only allowed for a local relay in a debug build. Use HTTPS."
            url.scheme != "http" && url.scheme != "https" ->
                "Use an https:// relay address."
            else -> "That relay address cannot be used."
        }
    }

    /** Whether the relay's address is https. */
    fun isHttps(base: String): Boolean = base.startsWith("https://", ignoreCase = true)
}
