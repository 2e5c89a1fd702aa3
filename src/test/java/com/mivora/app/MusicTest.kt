/*
 * Drives the Music screen under Robolectric through the running activity. openMusic registers
 * HostMediaStore as the provider behind MediaStore's authority, optionally grants audio read
 * access, then moves from the home screen to Music. Each test then follows one path: the
 * permission request and its result, search narrowing the list, a tap reaching the media session,
 * and importing or playing an M3U playlist. The player property reaches into PlayerHub's session
 * controller so a test can check what was actually queued, not just what the screen says.
 */
package com.mivora.app

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.media3.session.MediaController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivora.app.listen.PlayerHub
import com.mivora.app.music.Playlist
import com.mivora.app.music.PlaylistEntry
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Music screen: the host's media store, M3U playlists, and playing them through the media session. */
@RunWith(AndroidJUnit4::class)
class MusicTest : AppTest() {
    private val app get() = compose.activity.application as MivoraApp
    /**
     * Reads PlayerHub's private controller field by reflection; if that field is null, the cast to
     * MediaController throws.
     */
    private val player get() = PlayerHub::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(PlayerHub) as MediaController

    /** The host's media store, holding three tracks. */
    class HostMediaStore : ContentProvider() {
        /**
         * Three rows keyed by column name. Tracks 2 and 3 share album "Day", which the search test
         * relies on. The duration 185_000 ms shows as 3:05 in the permission test.
         */
        private val tracks = listOf(
            mapOf("_id" to 1L, "title" to "Blue Train", "artist" to "Quartet", "album" to "Night", "album_id" to 7L, "duration" to 185_000L),
            mapOf("_id" to 2L, "title" to "Morning", "artist" to "Solo", "album" to "Day", "album_id" to 8L, "duration" to 60_000L),
            mapOf("_id" to 3L, "title" to "Rain", "artist" to "<unknown>", "album" to "Day", "album_id" to 8L, "duration" to 90_000L),
        )
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(projection).apply { tracks.forEach { track -> addRow(projection!!.map { track[it] }) } }
        override fun getType(uri: Uri): String? = null
        /**
         * The store is read-only: inserts return no URI, and deletes and updates report zero rows
         * changed.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }


    /**
     * The provider is registered before the screen loads, so any query the screen makes resolves
     * to it. Passing granted = false leaves READ_MEDIA_AUDIO ungranted, so the access prompt
     * shows. Waiting for "Agents" and then "Playlists · " makes sure home is up before the tap,
     * and Music after it.
     */
    private fun openMusic(granted: Boolean = true) {
        Robolectric.setupContentProvider(HostMediaStore::class.java, MediaStore.AUTHORITY)
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        waitFor("Agents")
        compose.onNodeWithText("Music").performClick()
        waitFor("Playlists · ")
    }

    @Test
    fun asksForMediaAccessThenShowsTheTracks() {
        openMusic(granted = false)
        compose.onNodeWithText("Allow media access").performClick()
        // The host's permission dialog answers yes.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        // The request must name READ_MEDIA_AUDIO and nothing else.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // The shadow grant is set first so that any permission check the activity makes while
        // handling this result also passes. The result is fed back with the same request code and
        // permissions it asked with.
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor("3 tracks")
        waitFor("Quartet · Night · 3:05")
    }

    @Test
    fun searchNarrowsTheTracks() {
        openMusic()
        waitFor("3 tracks")
        // performTextInput appends text, and "day" matches Morning and Rain through their album,
        // ignoring case.
        compose.onNodeWithText("Search").performTextInput("day")
        waitFor("2 tracks matching")
        // The field now reads "day rain". No track matches, although Rain has both words, so the
        // text is matched as a whole rather than word by word.
        compose.onNodeWithText("Search").performTextInput(" rain")
        waitFor("0 tracks matching")
    }

    @Test
    fun aTapPlaysATrack() {
        openMusic()
        waitFor("Morning")
        compose.onNodeWithText("Morning").performClick()
        // Nothing on the screen moves the host's clock while nothing plays yet; the player needs it to run.
        repeat(100) { if (PlayerHub.state.value.itemId != "music-2") { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } }
        assertEquals("music-2", PlayerHub.state.value.itemId)
        // The URI comes from the external audio content URI plus the row's _id; the provider
        // returns no path column.
        assertEquals("content://media/external/audio/media/2", player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun importsAnM3uPlaylist() {
        openMusic()
        val file = File(app.cacheDir, "road.m3u8").apply {
            // The text starts with a byte-order mark before #EXTM3U. #PLAYLIST names the list,
            // each #EXTINF titles the line after it, and the third entry is a relative path.
            writeText("\uFEFF#EXTM3U\n#PLAYLIST:Road Trip\n#EXTINF:20,Stand-in - Episode one\nhttp://127.0.0.1:9/one.wav\n" +
                "#EXTINF:8,Episode two\nhttps://example.invalid/two.mp3\n#EXTINF:5,Here only\nmusic/three.mp3\n")
        }
        compose.onNodeWithText("Import M3U").performClick()
        // The host's document picker returns the chosen file.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Of three entries only the relative path is unplayable, which leaves two. The first
        // entry's title is shown without the part before " - ".
        waitFor("Imported 1 playlists (1 not playable)")
        waitFor("Road Trip")
        waitFor("2 entries · first: Episode one")
        // Exactly one file is written under filesDir/playlists. Its name comes from the #PLAYLIST
        // title as a lower-case hyphenated slug with .m3u, not from road.m3u8.
        assertEquals(listOf("road-trip.m3u"), File(app.filesDir, "playlists").list()!!.toList())
    }

    @Test
    fun playsAPlaylist() {
        // Saved before the screen opens, so the list shows it at once. One entry is an http URL
        // and the other an absolute file path.
        app.playlists.save(Playlist("evening", "Evening", listOf(
            PlaylistEntry("http://127.0.0.1:9/a.mp3", "Dusk", "", 0), PlaylistEntry("/sdcard/Music/b.mp3", "Night", "", 0))))
        openMusic()
        waitFor("Evening")
        compose.onNodeWithText("Play").performClick()
        waitFor("Playing Dusk from Evening")
        compose.waitUntil(5_000) { player.mediaItemCount == 2 }
        assertEquals(listOf("http://127.0.0.1:9/a.mp3", "file:///sdcard/Music/b.mp3"),
            (0..1).map { player.getMediaItemAt(it).localConfiguration!!.uri.toString() })
    }
}
