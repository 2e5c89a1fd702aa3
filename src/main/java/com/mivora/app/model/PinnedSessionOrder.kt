/*
 * Serializable model of pinned session ids, each with an optional order value stored under
 * pin_order.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ordering of pinned sessions.
 */
@Serializable
data class PinnedSessionOrder(
    val pinned: List<Position> = emptyList(),
) {
    /**
     * A missing pin_order key decodes to null.
     */
    @Serializable
    data class Position(
        val id: String,
        @SerialName("pin_order") val pinOrder: Long? = null,
    )
}
