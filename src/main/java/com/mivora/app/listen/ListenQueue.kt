/*
 * Serializable listen queue: a list of items and an optional current id.
 */
package com.mivora.app.listen

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so a bare constructor call gives an empty queue.
 */
@Serializable
data class ListenQueue(
    val items: List<ListenItem> = emptyList(),
    val currentId: String? = null
)
