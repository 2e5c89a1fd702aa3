/*
 * Serializable error payload whose four fields are all optional and default to null when a key is
 * absent.
 */
package com.mivora.app.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val error: String? = null,
    val message: String? = null,
    val type: String? = null,
    val status: Int? = null
)
