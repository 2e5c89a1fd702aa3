/*
 * Describes one serializable listening entry with its media link, display text, playback progress
 * and download state.
 */
package com.mivora.app.listen

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing from the input, and a missing addedAt takes
 * the clock time at which the object is built.
 */
@Serializable
data class ListenItem(
    val id: String,
    val url: String,
    val title: String,
    val show: String? = null,
    val artworkUrl: String? = null,
    val kind: String = "podcast",
    val durationMs: Long = 0,
    val positionMs: Long = 0,
    val played: Boolean = false,
    val downloaded: Boolean = false,
    val localPath: String? = null,
    val etag: String? = null,
    val addedAt: Long = System.currentTimeMillis(),
    val sourceId: String? = null,
)
