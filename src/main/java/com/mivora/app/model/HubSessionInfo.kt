/*
 * Session details carried in HubSecurityState.session, decoded by kotlinx.serialization, with
 * SerialName mapping the snake_case JSON keys.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Times are kept as unparsed strings, and any absent key decodes as an empty string.
 */
@Serializable
data class HubSessionInfo(
    @SerialName("session_id") val sessionId: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("last_seen_at") val lastSeenAt: String = "",
    @SerialName("user_agent") val userAgent: String = "",
    @SerialName("peer") val peer: String = "",
)
