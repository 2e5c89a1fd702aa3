/*
 * Models a session record decoded from JSON by kotlinx.serialization, mapping the snake_case keys
 * to camelCase properties.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; the other fields default to null, so a payload that omits them still
 * decodes.
 */
@Serializable
data class AgentSessionPatchResult(
  val id: String,
  val name: String? = null,
  @SerialName("short_title") val shortTitle: String? = null,
  @SerialName("long_title") val longTitle: String? = null,
  val archived: Boolean? = null,
  val pinned: Boolean? = null,
  @SerialName("pin_order") val pinOrder: Long? = null
)
