/*
 * Holds one decoded page of session entries; a missing list decodes as empty and a missing
 * next_cursor as null.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AgentSessionPage(
    val sessions: List<AgentSessionEntry> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
)
