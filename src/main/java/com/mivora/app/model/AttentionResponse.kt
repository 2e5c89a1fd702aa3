/*
 * Models a JSON attention summary with running, input-required and unseen totals, lists of nodes,
 * input-required items and inbox entries, and a flag for further results.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a missing JSON key decodes as zero, an empty list or false
 * instead of raising an error.
 */
@Serializable
data class AttentionResponse(
    @SerialName("total_running")
    val totalRunning: Int = 0,
    @SerialName("total_input_required")
    val totalInputRequired: Int = 0,
    @SerialName("total_unseen")
    val totalUnseen: Int = 0,
    val nodes: List<HubAttentionNode> = emptyList(),
    @SerialName("input_required")
    val inputRequired: List<HubInputRequiredItem> = emptyList(),
    val inbox: List<HubAttentionInboxItem> = emptyList(),
    @SerialName("has_more")
    val hasMore: Boolean = false,
)
