/*
 * Callable handler that plays one track by URI through PlayerHub.
 */
package com.mivora.app.ui

import com.mivora.app.listen.PlayerHub
import com.mivora.app.music.MusicTrack

internal class PlayTrackAction(private val track: MusicTrack) : () -> Unit {
    override fun invoke() {
        // A null artist is passed as an empty string.
        PlayerHub.playUri(track.mediaId, track.uri, track.title, track.artist.orEmpty(), track.albumArtUri)
    }
}
