/*
 * Serializes an ordered list of session IDs under the session_ids key, defaulting to empty.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PinnedOrderRequest(
    @SerialName("session_ids") val sessionIds: List<String> = emptyList(),
)
