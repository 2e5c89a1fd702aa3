/*
 * Holds cleared and failed counts, each defaulting to zero when missing from decoded input.
 */
package com.mivora.app.model

import kotlinx.serialization.Serializable

@Serializable
data class ClearAttentionResponse(
    val cleared: Int = 0,
    val failed: Int = 0,
)
