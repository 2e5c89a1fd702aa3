/*
 * Holds decoded session search results; an absent sessions field decodes as an empty list.
 */
package com.mivora.app.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionSearchResponse(
    val sessions: List<SessionSearchEntry> = emptyList()
)
