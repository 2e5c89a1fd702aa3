/*
 * Describes one session search result as a serializable data class.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; every other key may be absent and then defaults to null,
 * and SerialName maps the snake_case JSON keys onto these properties.
 */
@Serializable
data class SessionSearchEntry(
    val id: String,
    val number: Long? = null,
    @SerialName("short_title") val shortTitle: String? = null,
    @SerialName("long_title")  val longTitle: String? = null,
    val pinned: Boolean? = null,
    @SerialName("last_message_at") val lastMessageAt: Long? = null,
    @SerialName("message_count") val messageCount: Int? = null,
    val snippet: String? = null,
    @SerialName("attention_unseen") val attentionUnseen: Boolean? = null,
)
