package com.mivora.app.music

/** One audio file from the device's MediaStore; [uri] is its content:// address. */
data class MusicTrack(
    val id: Long,
    val mediaId: String,
    val uri: String,
    val title: String,
    val artist: String?,
    val album: String?,
    val durationMs: Long,
    val albumArtUri: String?,
)
