/*
 * Holds the decoded id and warning from adding a node; either one is null when absent.
 */
package com.mivora.app.model

import kotlinx.serialization.Serializable

@Serializable
data class AddNodeResponse(
    val id: String? = null,
    val warning: String? = null,
)
