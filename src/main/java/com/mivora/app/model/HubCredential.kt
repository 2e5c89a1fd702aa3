package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A registered credential, identified by its [recordId] handle.
 *
 * [displayName] is a free-form label. [transports] is optional and may be
 * absent. [createdAt] and [lastUsedAt] are timestamp strings.
 */
@Serializable
data class HubCredential(
    @SerialName("record_id") val recordId: String = "",
    @SerialName("display_name") val displayName: String = "",
    val transports: List<String>? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("last_used_at") val lastUsedAt: String = "",
)
