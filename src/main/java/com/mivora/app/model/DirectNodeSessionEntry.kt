/*
 * Holds one session entry decoded from JSON with kotlinx.serialization, with SerialName mapping
 * snake_case keys onto camelCase properties. Only id must be present; every other key may be
 * absent, decoding to null, or to an empty string for shortTitle.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Flags and counts are nullable rather than defaulted to false or zero, so a reader can tell a key
 * the payload left out from one explicitly sent as false or 0.
 */
@Serializable
data class DirectNodeSessionEntry(
    val id: String,
    val number: Long? = null,
    @SerialName("project_id") val projectId: String? = null,
    @SerialName("project_name") val projectName: String? = null,
    @SerialName("short_title") val shortTitle: String = "",
    @SerialName("long_title") val longTitle: String? = null,
    val pinned: Boolean? = null,
    @SerialName("active_run") val activeRun: Boolean? = null,
    @SerialName("pin_order") val pinOrder: Long? = null,
    @SerialName("message_count") val messageCount: Int? = null,
    @SerialName("last_message_at") val lastMessageAt: Long? = null,
    @SerialName("attention_store_instance_id") val attentionStoreInstanceId: String? = null,
    @SerialName("attention_seq") val attentionSeq: Long? = null,
    @SerialName("seen_through_seq") val seenThroughSeq: Long? = null,
    @SerialName("attention_unseen") val attentionUnseen: Boolean? = null,
    @SerialName("attention_outcome") val attentionOutcome: String? = null,
    @SerialName("interaction_required") val interactionRequired: Boolean? = null,
    @SerialName("pending_interaction_count") val pendingInteractionCount: Int? = null,
    @SerialName("pending_interaction_kinds") val pendingInteractionKinds: List<String>? = null
)
