/*
 * Models a hub node's session summary for kotlinx.serialization, mapping snake_case JSON keys and
 * splitting sessions into active and recent lists.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes, and missing counts or flags
 * stay null rather than zero.
 */
@Serializable
data class HubNodeSessions(
    @SerialName("count_label") val countLabel: String = "",
    @SerialName("has_more") val hasMore: Boolean? = null,
    @SerialName("active_count") val activeCount: Int? = null,
    @SerialName("input_required_count") val inputRequiredCount: Int? = null,
    @SerialName("unseen_count") val unseenCount: Int? = null,
    @SerialName("attention_capability") val attentionCapability: String? = null,
    @SerialName("attention_last_success_at") val attentionLastSuccessAt: Long? = null,
    val active: List<HubNodeSession> = emptyList(),
    val recent: List<HubNodeSession> = emptyList(),
    @SerialName("resume_path") val resumePath: String? = null,
)
