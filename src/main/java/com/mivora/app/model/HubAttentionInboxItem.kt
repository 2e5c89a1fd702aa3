/*
 * Holds one attention inbox entry for kotlinx.serialization, mapping snake_case keys onto Kotlin
 * properties.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds without a given key: strings become empty,
 * attentionSeq becomes 0, and the nullable fields become null.
 */
@Serializable
data class HubAttentionInboxItem(
    @SerialName("node_id") val nodeId: String = "",
    @SerialName("node_name") val nodeName: String = "",
    @SerialName("session_id") val sessionId: String = "",
    @SerialName("store_instance_id") val storeInstanceId: String? = null,
    @SerialName("session_number") val sessionNumber: Int? = null,
    val title: String = "",
    val outcome: String = "",
    @SerialName("terminal_at") val terminalAt: String? = null,
    @SerialName("attention_seq") val attentionSeq: Int = 0,
    @SerialName("resume_path") val resumePath: String = "",
)
