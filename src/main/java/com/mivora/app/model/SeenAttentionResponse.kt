/*
 * Deserializable reply carrying a cleared count, which defaults to zero when the field is absent.
 */
package com.mivora.app.model

import kotlinx.serialization.Serializable

@Serializable
data class SeenAttentionResponse(
    val cleared: Int = 0,
)
