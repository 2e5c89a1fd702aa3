/*
 * Shows the device's audio library, read through MusicLibrary, as a searchable list, and
 * optionally a section for importing and playing M3U playlists kept in a PlaylistStore. Scans run
 * off the main thread from a LaunchedEffect keyed on the permission flag and a reload counter, so
 * the refresh button, the permission result and each resume all trigger a rescan by incrementing
 * that counter. Playlist imports run in a coroutine started from the document picker callback,
 * then reload the stored list. A single nullable message state carries import results, scan
 * failures and play feedback, and the list renders it.
 */
package com.mivora.app.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.mivora.app.music.ImportReport
import com.mivora.app.music.MusicLibrary
import com.mivora.app.music.MusicTrack
import com.mivora.app.music.Playlist
import com.mivora.app.music.PlaylistFiles
import com.mivora.app.music.PlaylistStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Music screen: the audio library read from this device's MediaStore and,
 * when a [PlaylistStore] is given, imported M3U playlists.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicScreen(
    library: MusicLibrary,
    playlists: PlaylistStore? = null,
) {
    val context = LocalContext.current
    // Seeded from the current permission so a user who already granted access sees a scan on first
    // composition. The flag is re-read after each scan and on each resume, so a later grant or
    // revoke is picked up.
    var granted by remember { mutableStateOf(library.hasPermission()) }
    var tracks by remember { mutableStateOf(emptyList<MusicTrack>()) }
    // Only the query is saveable. Tracks and playlists are held with plain remember, so they are
    // lost on recreation and reloaded by the effects below.
    val query = rememberSaveable { mutableStateOf("") }
    val playlistList = remember { mutableStateOf(emptyList<Playlist>()) }
    // Runs playlist imports started from the file picker callback.
    val scope = rememberCoroutineScope()
    // Keyed on the store instance, so passing a different store reloads the list. The load runs on
    // the IO dispatcher.
    LaunchedEffect(playlists) {
        playlistList.value = withContext(Dispatchers.IO) { loadPlaylists(playlists) }
    }
    // Shared by the import callback, the scan effect and PlayPlaylistAction. Whichever writes last
    // is what the list shows.
    val playlistMessage = remember { mutableStateOf<String?>(null) }
    val importPlaylist =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null || playlists == null) return@rememberLauncherForActivityResult
            // Reading and importing the file happen off the main thread.
            scope.launch {
                playlistMessage.value = "Importing…"
                val report =
                    withContext(Dispatchers.IO) {
                        playlists.importM3u(
                            PlaylistFiles.readAll(context, uri) ?: return@withContext ImportReport(0, skipped = 0),
                        )
                    }
                // Re-reads the store so that newly imported playlists appear and the section
                // header count updates.
                playlistList.value = withContext(Dispatchers.IO) { loadPlaylists(playlists) }
                // Example: imported 3 and skipped 2 gives "Imported 3 playlists (2 not playable)".
                // Imported 0 and skipped 4 gives "No playable entries in that file". Both zero
                // gives "No playlists found in that file".
                playlistMessage.value =
                    when {
                        report.imported > 0 ->
                            "Imported ${report.imported} playlists" +
                                if (report.skipped > 0) " (${report.skipped} not playable)" else ""
                        report.skipped > 0 -> "No playable entries in that file"
                        else -> "No playlists found in that file"
                    }
            }
        }
    var loading by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }
    // Audio access became its own runtime permission at API 33. Older versions use the broad
    // storage permission instead.
    val permission =
        if (Build.VERSION.SDK_INT >= 33) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    val request =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) {
            granted = it
            // Bumping the counter reruns the scan effect even when the result equals the current
            // flag. A repeated denial therefore still clears the list.
            reload++
        }
    // Rescan when access is granted or after a manual refresh. The scan
    // queries MediaStore and can block, so it goes off the main thread.
    LaunchedEffect(granted, reload) {
        // Without permission no scan is attempted, and any tracks from an earlier grant are
        // dropped.
        if (!granted) {
            tracks = emptyList()
            return@LaunchedEffect
        }
        loading = true
        val scanned = withContext(Dispatchers.IO) { loadTracks(library) }
        // A failed scan yields an empty list and sets the shared message instead of throwing out
        // of the effect.
        tracks = scanned.getOrDefault(emptyList())
        if (scanned.isFailure) {
            playlistMessage.value = "Library unavailable. Check media permission and refresh."
        }
        // If access was revoked during the scan, the flag flips to false. That key change
        // relaunches this effect, which then clears the tracks.
        granted = library.hasPermission()
        loading = false
    }
    // Granting in system settings returns us here; pick it up without a button.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Each resume, including the first one after the screen appears, bumps the counter. A scan
        // already in progress is cancelled by the key change and started again.
        granted = library.hasPermission()
        reload++
    }

    // Recomputed on every recomposition from the current tracks and query, so typing filters
    // without a rescan.
    val shown = MusicLibrary.filter(tracks, query.value)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Music") },
                actions = {
                    IconButton(onClick = { reload++ }) {
                        Icon(Icons.Filled.Refresh, "Refresh")
                    }
                },
            )
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The whole playlist section, including its message line, appears only when a store
            // was passed in.
            if (playlists != null) {
                item {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Playlists · ${playlistList.value.size}", style = MaterialTheme.typography.titleSmall)
                        TextButton(onClick = {
                            // M3U/M3U8, plain text lists, or any file as a fallback.
                            runCatching {
                                importPlaylist.launch(
                                    arrayOf(
                                        "audio/x-mpegurl",
                                        "application/vnd.apple.mpegurl",
                                        "text/plain",
                                        "*/*",
                                    ),
                                )
                            }
                        }) { Text("Import M3U") }
                    }
                }
                playlistMessage.value?.let {
                    item {
                        Text(
                            it,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The empty hint shows alongside any status message, for example after an import
                // that found nothing.
                if (playlistList.value.isEmpty()) {
                    item {
                        Text(
                            "No playlists. Import an .m3u or .m3u8 file with http(s) " +
                                "entries; Mivora streams them locally.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The prefix keeps playlist keys apart from the track rows keyed by id further
                // down, because keys must be unique across the whole LazyColumn.
                items(playlistList.value, key = { "pl-${it.id}" }) { pl ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight gives the summary all width left after the button, so a long
                        // name cannot push "Play" off the row.
                        Column(Modifier.weight(1f)) {
                            PlaylistSummary(pl)
                        }
                        // Playlists with no entries get a handler that only reports there is
                        // nothing to play.
                        TextButton(onClick = if (pl.entries.isNotEmpty()) {
                            // Playback starts at the first entry as one queue.
                            PlayPlaylistAction(pl, playlistMessage)
                        } else {
                            { playlistMessage.value = "Nothing to play in ${pl.name}" }
                        }) { Text("Play") }
                    }
                }
                item { HorizontalDivider() }
            }
            // Without permission the search field and track list are replaced by a prompt whose
            // button runs the permission request above.
            if (!granted) {
                item {
                    Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Column(
                            Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text("Play the music on this phone", style = MaterialTheme.typography.titleSmall)
                            Text(
                                "The library is read from this device's MediaStore. " +
                                    "Nothing is uploaded, and Apple Music's catalogue " +
                                    "needs an Apple account, so it is not part of this screen.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            TextButton(onClick = { request.launch(permission) }) {
                                Text("Allow media access")
                            }
                        }
                    }
                }
            } else {
                item {
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        label = { Text("Search") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                item {
                    Text(
                        when {
                            // While a scan runs the count is hidden. Afterwards, for example, 12
                            // results for the query "rock" show "12 tracks matching".
                            loading -> "Reading library…"
                            else -> "${shown.size} tracks" + if (query.value.isNotBlank()) " matching" else ""
                        },
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Suppressed while loading so "no files" does not flash before the scan finishes.
                if (!loading && shown.isEmpty()) {
                    item {
                        Text(
                            // Without the playlist section above, a failed scan's message shows here.
                            playlistMessage.value?.takeIf { playlists == null } ?: "No audio files found on this device.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Keyed by track id so rows keep their identity as the filter changes.
                items(shown, key = { it.id }) { row ->
                    Column(
                        Modifier.fillMaxWidth().clickable(onClick = PlayTrackAction(row)),
                    ) {
                        Text(row.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Missing artist or album are dropped. Duration is always present, giving
                        // for example "Artist · 3:07" when the album is null.
                        Text(
                            listOfNotNull(
                                row.artist,
                                row.album,
                                formatClock(row.durationMs),
                            ).joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/** URIs with a scheme and relative locations pass through; a bare absolute path becomes a file URI. */
private fun playlistUri(location: String): String =
    if (
        location.startsWith("http://") || location.startsWith("https://") ||
        location.startsWith("content://") || location.startsWith("file://") ||
        !location.startsWith("/")
    ) {
        location
    } else {
        "file://$location"
    }

/**
 * Converts milliseconds to minutes and zero-padded seconds. Example: 125000 gives total 125,
 * minutes 2, seconds 5, so "2:05". Negative input clamps to "0:00", and minutes are not wrapped
 * into hours, so 3725000 gives "62:05".
 */
private fun formatClock(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0L)
    val minutes = total / 60
    val seconds = total % 60
    return "$minutes:" + seconds.toString().padStart(2, '0')
}
