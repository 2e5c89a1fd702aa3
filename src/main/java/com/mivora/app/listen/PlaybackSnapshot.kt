package com.mivora.app.listen

import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of the playback queue, the current index and the
 * position within the current item.
 */
@Serializable
data class PlaybackSnapshot(
    val items: List<PlaybackEntry> = emptyList(),
    val index: Int = 0,
    val position: Long = 0L,
)
