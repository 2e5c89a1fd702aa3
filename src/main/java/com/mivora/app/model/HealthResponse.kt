/*
 * Serializable health reply model; absent fields decode to their defaults, so only status is never
 * null.
 */
package com.mivora.app.model

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val status: String = "",
    val role: String? = null,
    val error: String? = null,
    val agent: String? = null,
    val version: String? = null,
    val capabilities: List<String>? = null,
)
