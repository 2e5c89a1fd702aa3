/*
 * Fetches library tracks, turning any thrown exception into a failed Result.
 */
package com.mivora.app.ui

import com.mivora.app.music.MusicLibrary
import com.mivora.app.music.MusicTrack

internal suspend fun loadTracks(library: MusicLibrary): Result<List<MusicTrack>> = runCatching { library.tracks() }
