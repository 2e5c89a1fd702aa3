package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Agent session entry as sent over JSON. Serial names use snake_case so
 * [Json] with no naming strategy decodes straight from the wire.
 */
@Serializable
data class AgentSessionEntry(
    val id: String,
    val number: Long? = null,
    val name: String? = null,
    @SerialName("short_title") val shortTitle: String? = null,
    @SerialName("long_title") val longTitle: String? = null,
    @SerialName("project_name") val projectName: String? = null,
    val archived: Boolean? = null,
    val pinned: Boolean? = null,
    @SerialName("pin_order") val pinOrder: Long? = null,
    @SerialName("created_at") val createdAt: Long? = null,
    @SerialName("last_message_at") val lastMessageAt: Long? = null,
    @SerialName("message_count") val messageCount: Int? = null,
    @SerialName("attention_store_instance_id") val attentionStoreInstanceId: String? = null,
    @SerialName("attention_seq") val attentionSeq: Long? = null,
    @SerialName("attention_unseen") val attentionUnseen: Boolean? = null,
    @SerialName("parent_session_id") val parentSessionId: String? = null,
)
