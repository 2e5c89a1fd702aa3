/*
 * Serializable response with an optional removed string, null when the key is absent.
 */
package com.mivora.app.model

import kotlinx.serialization.Serializable

@Serializable
data class RemovedNodeResponse(
    val removed: String? = null,
)
