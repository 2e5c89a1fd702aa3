/*
 * Describes one entry decoded with kotlinx.serialization from JSON with snake_case keys; every
 * property has a default, so absent keys do not fail decoding.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable properties read the same whether a key is missing or null, while empty-string and zero
 * defaults hide whether a value was sent.
 */
@Serializable
data class HubInputRequiredItem(
    @SerialName("node_id") val nodeId: String = "",
    @SerialName("node_name") val nodeName: String = "",
    @SerialName("session_id") val sessionId: String = "",
    @SerialName("session_number") val sessionNumber: Int? = null,
    val title: String = "",
    @SerialName("pending_interaction_count") val pendingInteractionCount: Int = 0,
    @SerialName("pending_interaction_kinds") val pendingInteractionKinds: List<String>? = null,
    @SerialName("required_since") val requiredSince: String? = null,
    @SerialName("resume_path") val resumePath: String = "",
    val stale: Boolean? = null,
)
