package com.mivora.app.listen

/**
 * Snapshot of the current playback state.
 */
data class PlaybackState(
    val itemId: String? = null,
    val title: String = "",
    val show: String? = null,
    val playing: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val speed: Float = 1f,
    val connected: Boolean = false,
    val sleepDeadlineMs: Long? = null,
)
