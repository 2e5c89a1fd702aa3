/*
 * Holds a store instance ID, a session ID and an attention sequence number, serialized under
 * snake_case JSON keys.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttentionSeenRequest(
    @SerialName("store_instance_id") val storeInstanceId: String,
    @SerialName("session_id") val sessionId: String,
    @SerialName("attention_seq") val attentionSeq: Int,
)
