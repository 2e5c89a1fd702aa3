/*
 * Lists the device's music tracks by querying MediaStore's external audio collection, and filters
 * such lists in memory. hasPermission picks the read permission by API level. tracks() returns an
 * empty list when the query gives no cursor. filter works on a list already read and needs no
 * Context.
 */
package com.mivora.app.music

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat

/** The music on this device, read from MediaStore. */
class MusicLibrary(context: Context) {
    /**
     * The application context, so this long-lived object holds no Activity.
     */
    private val context = context.applicationContext

    fun hasPermission(): Boolean {
        // From API 33 audio access needs READ_MEDIA_AUDIO; older releases use
        // READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /** Blocking MediaStore query; run it off the main thread. */
    fun tracks(): List<MusicTrack> {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
        )
        val result = mutableListOf<MusicTrack>()
        // Only rows the provider flags as music are returned, in the provider's default sort
        // order.
        context.contentResolver.query(
            collection, projection, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null,
            MediaStore.Audio.Media.DEFAULT_SORT_ORDER,
        )?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val albumCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val albumIdCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val durationCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            while (c.moveToNext()) {
                val id = c.getLong(idCol)
                // mediaId prefixes the row id, so id 42 gives "music-42"; uri and albumArtUri
                // append the row id and album id to their base URIs, without checking that art
                // exists.
                result += MusicTrack(
                    id = id,
                    mediaId = "music-$id",
                    uri = ContentUris.withAppendedId(collection, id).toString(),
                    title = c.getString(titleCol) ?: "Unknown",
                    // MediaStore reports a missing tag as "<unknown>".
                    artist = c.getString(artistCol)?.takeUnless { it == MediaStore.UNKNOWN_STRING },
                    album = c.getString(albumCol)?.takeUnless { it == MediaStore.UNKNOWN_STRING },
                    durationMs = c.getLong(durationCol),
                    albumArtUri = ContentUris.withAppendedId(ALBUM_ART, c.getLong(albumIdCol)).toString(),
                )
            }
        }
        return result
    }

    companion object {
        private val ALBUM_ART: Uri = Uri.parse("content://media/external/audio/albumart")

        /** All tracks for a blank query, else those whose title, artist or album contains it, ignoring case. */
        fun filter(tracks: List<MusicTrack>, query: String): List<MusicTrack> {
            // Example: the query " Beat " trims to "Beat" and matches the title "Heartbeat"
            // regardless of case; a null artist or album never matches.
            val q = query.trim()
            if (q.isEmpty()) return tracks
            return tracks.filter { t ->
                t.title.contains(q, true) || t.artist?.contains(q, true) == true || t.album?.contains(q, true) == true
            }
        }
    }
}
