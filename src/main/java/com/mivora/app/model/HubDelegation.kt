/*
 * Holds one delegation record, which kotlinx.serialization decodes from or encodes to JSON,
 * mapping snake_case keys onto Kotlin properties. Only id is required; when any other key is
 * missing, its field falls back to an empty string, zero or null.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Timestamps stay raw strings, so decoding neither parses nor validates them.
 */
@Serializable
data class HubDelegation(
    val id: String,
    @SerialName("origin_node")
    val originNode: String = "",
    @SerialName("target_node")
    val targetNode: String = "",
    @SerialName("agent_name")
    val agentName: String? = null,
    val prompt: String? = null,
    val model: String? = null,
    val cwd: String? = null,
    @SerialName("job_id")
    val jobId: String? = null,
    @SerialName("run_id")
    val runId: String? = null,
    val status: String = "",
    val depth: Int = 0,
    val chain: List<String>? = null,
    @SerialName("parent_delegation_id")
    val parentDelegationId: String? = null,
    val response: String? = null,
    val error: String? = null,
    @SerialName("created_at")
    val createdAt: String = "",
    @SerialName("updated_at")
    val updatedAt: String = "",
)
