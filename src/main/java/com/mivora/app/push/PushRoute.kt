package com.mivora.app.push

import kotlinx.serialization.Serializable

/**
 * Per-server Web Push route state. `id` is the route's lookup key.
 *
 * - `relay` — the relay the route is bound to.
 * - `origin` — the serve origin ("" when unknown).
 * - `mountPrefix` — the server's mount path ("/" when served at the host root).
 * - `adoptedLegacy` — whether a legacy row was adopted under this route's id.
 */
@Serializable
data class PushRoute(
    val id: String,
    val origin: String = "",
    val mountPrefix: String = "/",
    val relay: String? = null,
    val endpoint: String? = null,
    val pushEndpoint: String? = null,
    val deviceSecret: String = "",
    val vapidKey: String? = null,
    val adoptedLegacy: Boolean = false,
    val updatedAt: Long = 0,
) {
    /** The opaque token: the last segment of `endpoint`, or null when missing or blank. */
    val token: String? get() = endpoint?.substringAfterLast('/')?.ifBlank { null }

    /** True when both `endpoint` and `pushEndpoint` are set. */
    val enrolled: Boolean get() = !endpoint.isNullOrBlank() && !pushEndpoint.isNullOrBlank()
}
