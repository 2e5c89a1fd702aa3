/*
 * Describes a hub node's reported status, decoded with kotlinx.serialization.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults, and latencyMs reads the latency_ms key.
 */
@Serializable
data class HubNodeStatus(
    val reachable: Boolean = false,
    val state: String = "",
    @SerialName("latency_ms") val latencyMs: Int = 0,
    val version: String? = null,
    val agent: String? = null,
    val capabilities: List<String>? = null,
    val error: String? = null,
)
