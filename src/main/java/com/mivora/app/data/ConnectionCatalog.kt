/*
 * Serializable list of connections plus the selected id, which may be null.
 */
package com.mivora.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionCatalog(
    val connections: List<Connection> = emptyList(),
    val selectedId: String? = null,
)
