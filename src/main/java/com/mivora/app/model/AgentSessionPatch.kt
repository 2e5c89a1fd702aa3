/*
 * Serializable holder for optional name, archived and pinned values, each defaulting to null.
 */
package com.mivora.app.model

import kotlinx.serialization.Serializable

@Serializable
data class AgentSessionPatch(
    val name: String? = null,
    val archived: Boolean? = null,
    val pinned: Boolean? = null,
)
