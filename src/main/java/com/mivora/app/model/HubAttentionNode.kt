package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One node's entry in GET /api/attention; every field has a default. */
@Serializable
data class HubAttentionNode(
    @SerialName("node_id") val nodeId: String = "",
    @SerialName("node_name") val nodeName: String = "",
)
