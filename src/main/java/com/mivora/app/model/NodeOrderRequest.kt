/*
 * Sends node IDs as a list under the node_ids key; if the key is missing, it decodes as an empty
 * list.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NodeOrderRequest(
    @SerialName("node_ids")
    val nodeIds: List<String> = emptyList()
)
