/*
 * Reads node IDs from the node_ids key, and gives an empty list when the key is absent.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NodeOrderResponse(
    @SerialName("node_ids")
    val nodeIds: List<String> = emptyList()
)
