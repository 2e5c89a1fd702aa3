/*
 * Decodes a hub revoke reply, where revoked becomes 0 when the key is absent.
 */
package com.mivora.app.model

import kotlinx.serialization.Serializable

@Serializable
data class HubRevokeResponse(
    val revoked: Int = 0,
)
