package com.mivora.app.push

/**
 * A decoded push payload, with the index of the auth secret that decoded it
 * and, when known, the key of the route it belongs to.
 */
data class DecodedPush(
    val payload: PushPayload,
    val authSecretIndex: Int,
    val routeKey: String? = null,
)
