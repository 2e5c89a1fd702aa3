package com.mivora.app.listen

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import kotlinx.serialization.Serializable

/** A playable entry, convertible to a media3 [MediaItem]. */
@Serializable
data class PlaybackEntry(
    val id: String,
    val uri: String,
    val title: String,
    val artist: String,
    val artwork: String? = null,
    /** Playback mode, carried in the media item's extras; defaults to "music". */
    val mode: String = "music",
) {
    fun mediaItem(): MediaItem {
        // Readers of the mode must use the "playback_mode" extras key.
        val extras = Bundle().apply { putString("playback_mode", mode) }
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setExtras(extras)
            .apply { artwork?.let { setArtworkUri(Uri.parse(it)) } }
            .build()
        // The media ID is the entry id, not the URI.
        return MediaItem.Builder()
            .setMediaId(id)
            .setUri(uri)
            .setMediaMetadata(metadata)
            .build()
    }
}
