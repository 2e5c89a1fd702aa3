/*
 * Serializable wrapper for session entries; when the sessions field is missing, it decodes as an
 * empty list.
 */
package com.mivora.app.model

import kotlinx.serialization.Serializable

@Serializable
data class DirectNodeSessionsStatus(
    val sessions: List<DirectNodeSessionEntry> = emptyList(),
)
