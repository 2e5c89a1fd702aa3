package com.mivora.app.music

/** A playlist stored as one M3U file; [id] is the file stem. */
data class Playlist(val id: String, val name: String, val entries: List<PlaylistEntry>)

/** One M3U entry: a URL or path, with the `#EXTINF` title, artist and duration. */
data class PlaylistEntry(val location: String, val title: String, val artist: String, val durationMs: Long)

/** Result of an M3U import: playlists saved, and entries dropped as not playable. */
data class ImportReport(val imported: Int, val skipped: Int)
