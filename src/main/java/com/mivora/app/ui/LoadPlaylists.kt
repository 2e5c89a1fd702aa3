/*
 * Returns the store's playlists, or an empty list when no store is given.
 */
package com.mivora.app.ui

import com.mivora.app.music.Playlist
import com.mivora.app.music.PlaylistStore

internal suspend fun loadPlaylists(playlists: PlaylistStore?): List<Playlist> = playlists?.list() ?: emptyList()
