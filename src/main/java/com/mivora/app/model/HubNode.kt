/*
 * Holds one hub node decoded from JSON with kotlinx.serialization, along with its optional status,
 * sessions and diagnostics.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding, and absent fields take their defaults. The SerialName keys
 * map snake_case JSON names onto the camelCase properties.
 */
@Serializable
data class HubNode(
    val id: String,
    val name: String = "",
    val source: String? = null,
    val connection: String? = null,
    val url: String = "",
    @SerialName("base_path") val basePath: String = "",
    @SerialName("proxy_path") val proxyPath: String = "",
    @SerialName("new_session_path") val newSessionPath: String = "",
    @SerialName("has_token") val hasToken: Boolean = false,
    val status: HubNodeStatus? = null,
    val sessions: HubNodeSessions? = null,
    val diagnostics: List<HubNodeDiagnostic> = emptyList(),
)
