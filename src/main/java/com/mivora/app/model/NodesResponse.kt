/*
 * Decoded hub node list with an optional resolver_error; absent keys fall back to an empty list
 * and null.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NodesResponse(
    val nodes: List<HubNode> = emptyList(),
    @SerialName("resolver_error") val resolverError: String? = null,
)
