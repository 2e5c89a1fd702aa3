package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Direct attention item for a session; only the session id is required.
 */
@Serializable
data class DirectAttentionItem(
    @SerialName("session_id") val sessionId: String,
    @SerialName("session_number") val sessionNumber: Long? = null,
    @SerialName("response_id") val responseId: String? = null,
    @SerialName("kind") val kind: String? = null,
    @SerialName("lifecycle_state") val lifecycleState: String? = null,
    @SerialName("attention_seq") val attentionSeq: Long? = null,
    @SerialName("short_title") val shortTitle: String? = null,
    @SerialName("long_title") val longTitle: String? = null,
    @SerialName("outcome") val outcome: String? = null,
    @SerialName("terminal_at") val terminalAt: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("interaction_required") val interactionRequired: Boolean? = null,
    @SerialName("pending_interaction_count") val pendingInteractionCount: Int? = null,
    @SerialName("pending_interaction_kinds") val pendingInteractionKinds: List<String>? = null,
    @SerialName("interaction_required_since") val interactionRequiredSince: String? = null,
    @SerialName("seen_through_seq") val seenThroughSeq: Long? = null,
    @SerialName("seen_rev") val seenRev: Long? = null,
)
