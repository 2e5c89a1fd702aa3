package com.mivora.app.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The `data` payload attached to a push message.
 *
 * Strictly snake_case on the wire: the sender uses `session_id`, not
 * `sessionId`. Fields are declared optional with defaults so an absent key
 * decodes cleanly instead of failing.
 */
@Serializable
data class PushPayload(
    val title: String = "",
    val body: String = "",
    val url: String = "",
    @SerialName("session_id") val sessionId: String? = null,
    val outcome: String? = null,
    @SerialName("event_id") val eventId: String? = null,
    @SerialName("node_id") val nodeId: String? = null,
    val kind: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
