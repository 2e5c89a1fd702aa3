/*
 * Holds a node's name, URL and token as one serializable value.
 */
package com.mivora.app.model

import kotlinx.serialization.Serializable

@Serializable
data class NodeFormData(
    val name: String,
    val url: String,
    val token: String
)
