/*
 * Click handler that, for a playlist with entries, sets a status message naming its first entry
 * and starts playback through PlayerHub.
 */
package com.mivora.app.ui

import androidx.compose.runtime.MutableState
import com.mivora.app.listen.PlayerHub
import com.mivora.app.music.Playlist

internal class PlayPlaylistAction(
    private val playlist: Playlist,
    private val playlistMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // An empty playlist does nothing: no message and no playback.
        playlist.entries.firstOrNull()?.let { first ->
            playlistMessage.value = "Playing ${first.title} from ${playlist.name}"
            PlayerHub.playPlaylist(playlist)
        }
    }
}
