/*
 * Describes one session entry that kotlinx.serialization decodes from snake_case JSON keys, with
 * most fields optional.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails when it is absent; a missing short_title or
 * resume_path becomes an empty string, and other missing keys become null, so callers can tell an
 * absent value from false or zero.
 */
@Serializable
data class HubNodeSession(
    val id: String,
    val number: Int? = null,
    @SerialName("short_title") val shortTitle: String = "",
    @SerialName("long_title") val longTitle: String? = null,
    val pinned: Boolean? = null,
    @SerialName("active_run") val activeRun: Boolean? = null,
    @SerialName("interaction_required") val interactionRequired: Boolean? = null,
    @SerialName("pending_interaction_count") val pendingInteractionCount: Int? = null,
    @SerialName("pending_interaction_kinds") val pendingInteractionKinds: List<String>? = null,
    @SerialName("last_message_at") val lastMessageAt: Long? = null,
    @SerialName("message_count") val messageCount: Int? = null,
    @SerialName("resume_path") val resumePath: String = "",
)
