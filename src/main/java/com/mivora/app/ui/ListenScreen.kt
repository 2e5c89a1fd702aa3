/*
 * Renders the Listen tab: a now-playing card with seek, play/pause and speed controls, a filtered
 * and reorderable queue with download controls, sleep-timer chips, a metered-download toggle and a
 * dialog for adding an audio URL. ListenScreen collects state flows from the store, the downloader
 * and DownloadSettings. It passes the playback snapshot to NowPlayingCard and each queue item to
 * QueueRow. Those two composables hold no state of their own; they hand taps back through
 * callbacks or straight to PlayerHub, and formatTime turns millisecond counts into clock text for
 * both.
 */
package com.mivora.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivora.app.listen.DownloadSettings
import com.mivora.app.listen.DownloadStatus
import com.mivora.app.listen.ListenArtwork
import com.mivora.app.listen.ListenDownloader
import com.mivora.app.listen.ListenItem
import com.mivora.app.listen.ListenStore
import com.mivora.app.listen.PlaybackState
import com.mivora.app.listen.PlayerHub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Rates offered as chips in NowPlayingCard. A chip shows selected only when playback.speed is
 * within 0.01 of its rate, so a speed outside this list leaves every chip unselected.
 */
private val SPEEDS = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f)

/** The Listen queue: play/pause/seek, speed, sleep timer, and manual add.
 *  Playback is driven through [PlayerHub]. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ListenScreen(
    store: ListenStore,
    downloader: ListenDownloader,
    playback: PlaybackState,
    onOpenChat: () -> Unit,
    artwork: ListenArtwork? = null,
) {
    // The full queue in store order. The move offsets below are measured against this list, not
    // against the filtered one.
    val queue by store.state.collectAsState()
    val items = queue.items
    // Read per row by item id. An id with no entry, on an item not yet downloaded, shows the
    // download button instead of a percentage.
    val downloadProgress by downloader.progress.collectAsState()
    // Only records whose status is FAILED reach a row, as its error text.
    val downloadRecords by downloader.downloads.collectAsState()
    // Holds "up_next" or "history". The filter below tests only for "history", so any other value
    // shows unplayed items.
    var filter by remember { mutableStateOf("up_next") }
    // 0 means no sleep chip is selected. It starts at 0 whenever the screen enters composition,
    // even if a timer is still running; the countdown chip still shows that timer.
    var sleepMinutes by remember { mutableStateOf(0) }
    // A timer cancelled elsewhere or run out leaves no chip selected.
    LaunchedEffect(playback.sleepDeadlineMs) { if (playback.sleepDeadlineMs == null) sleepMinutes = 0 }
    // Opens the add dialog. The two text fields below are cleared only by Add, so Cancel or
    // dismiss keeps their text for the next open.
    var adding by remember { mutableStateOf(false) }
    var newTitle by remember { mutableStateOf("") }
    var newUrl by remember { mutableStateOf("") }
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Runs once on entering composition, and again only if the application context key changes.
    LaunchedEffect(appContext) { DownloadSettings.load(appContext) }
    // The "Wi-Fi only" chip shows selected when this is false.
    val allowMetered by DownloadSettings.allowMetered.collectAsState()
    // Starts at 0, which hides the usage chip until the first read returns a positive total.
    var todayBytes by remember { mutableStateOf(0L) }
    // Keyed on the current item, so the total is recomputed whenever playback switches items. The
    // ledger is read on the IO dispatcher.
    LaunchedEffect(playback.itemId) {
        todayBytes = withContext(Dispatchers.IO) { downloader.todayBytes() }
    }
    // Both views keep store order. History shows played items and Up next shows the rest, so every
    // item appears in exactly one view.
    val visibleItems = if (filter == "history") items.filter { it.played } else items.filterNot { it.played }

    Scaffold(topBar = { TopAppBar(title = { Text("Listen") }, actions = {
        IconButton(onClick = { adding = true }) { Icon(Icons.Default.Add, contentDescription = "Add listen item") }
    }) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { NowPlayingCard(playback) }
            item {
                // Scrolls sideways so the filter, sleep and usage chips stay on one line instead
                // of wrapping.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    FilterChip(selected = filter == "up_next", onClick = { filter = "up_next" }, label = { Text("Up next") })
                    FilterChip(selected = filter == "history", onClick = { filter = "history" }, label = { Text("History") })
                    // Tapping the selected chip cancels the timer; tapping another chip starts a
                    // new one. sleepMinutes records which chip was tapped last while its timer
                    // runs. The real deadline comes from playback.sleepDeadlineMs.
                    listOf(15, 30, 60).forEach { m ->
                        FilterChip(
                            selected = sleepMinutes == m,
                            onClick = { if (sleepMinutes == m) { PlayerHub.cancelSleepTimer(); sleepMinutes = 0 } else { PlayerHub.startSleepTimer(m); sleepMinutes = m } },
                            label = { Text("Sleep ${m}m") },
                        )
                    }
                    // Integer division truncates. 5_500_000 bytes gives 5 MB, and any total
                    // between 1 byte and 1 MiB shows "0 MB today".
                    if (todayBytes > 0L) {
                        AssistChip(onClick = {}, label = { Text("${todayBytes / 1024 / 1024} MB today") })
                    }
                }
            }
            item {
                // Writes the inverted setting. The allowMetered flow then emits and the chip's
                // selection follows.
                FilterChip(selected = !allowMetered, onClick = { DownloadSettings.set(appContext, !allowMetered) }, label = { Text("Wi-Fi only") })
            }
            // Present only while a deadline is set. Its text is computed when this item composes,
            // and nothing here schedules a recompose to refresh it.
            playback.sleepDeadlineMs?.let { deadline ->
                item {
                    AssistChip(
                        onClick = { PlayerHub.cancelSleepTimer() },
                        label = { Text("Sleep timer: ${(((deadline - System.currentTimeMillis()).coerceAtLeast(0L)) / 60000 + 1)} min left · Cancel") },
                    )
                }
            }
            // Tests the whole queue, not visibleItems. A non-empty queue whose current filter
            // matches nothing shows an empty list with no message.
            if (items.isEmpty()) {
                item {
                    EmptyState(
                        title = "Your queue is empty",
                        body = "Ask your agent to add a podcast or audio, or add an audio URL.",
                    ) { TextButton(onClick = onOpenChat) { Text("Open Chat") } }
                }
            }
            // Keying by id keeps each row's composition attached to its item across reorders. Lazy
            // list keys must be unique, so ids must be distinct.
            items(
                items = visibleItems,
                key = { it.id },
            ) { item ->
                val index = visibleItems.indexOf(item)
                // A move is an offset in the full list from this item to its visible neighbour, so
                // it jumps over hidden items. With items [B, X played, C], Up next shows [B, C];
                // moving C up gives 0 - 2 = -2 and puts C before B. Remove clears both the queue
                // entry and any download for that id.
                QueueRow(
                    item = item,
                    artwork = artwork,
                    isCurrent = item.id == playback.itemId,
                    playing = item.id == playback.itemId && playback.playing,
                    positionMs = item.positionMs,
                    onPlay = { PlayerHub.play(item) },
                    onRemove = { store.remove(item.id); downloader.removeDownload(item.id) },
                    downloadProgress = downloadProgress[item.id],
                    downloadError = downloadRecords[item.id]?.takeIf { it.status == DownloadStatus.FAILED }?.error,
                    onDownload = { downloader.download(item) },
                    onMoveUp = { if (index > 0) visibleItems.getOrNull(index - 1)?.let { store.move(item.id, items.indexOf(it) - items.indexOf(item)) } },
                    onMoveDown = { if (index >= 0 && index < visibleItems.lastIndex) visibleItems.getOrNull(index + 1)?.let { store.move(item.id, items.indexOf(it) - items.indexOf(item)) } },
                )
            }
        }
    }

    // Add to the store and play at once when the URL is non-blank. A blank URL just closes the
    // dialog and clears both fields.
    if (adding) {
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text("Add to Listen") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Public podcast/audio URL. Items added by your agent appear here too.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(newUrl, { newUrl = it }, label = { Text("Audio URL") }, singleLine = true)
                    OutlinedTextField(newTitle, { newTitle = it }, label = { Text("Title") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (newUrl.trim().isNotEmpty()) {
                        val item = store.add(
                            ListenItem(
                                id = "listen-${System.currentTimeMillis()}",
                                url = newUrl.trim(),
                                title = newTitle.ifBlank { newUrl.trim().substringAfterLast('/') },
                                show = null,
                                kind = "audio",
                            ),
                        )
                        // Plays the item returned by store.add rather than the one built here.
                        PlayerHub.play(item)
                    }
                    adding = false; newUrl = ""; newTitle = ""
                }) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Shows the current item's title, position and controls. Every control sends its command to
 * PlayerHub and edits nothing locally.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun NowPlayingCard(playback: PlaybackState) {
    val duration = playback.durationMs
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // "Nothing playing" when no item is loaded; a loaded item with a blank title shows
            // "Audio".
            Text(
                if (playback.itemId == null) "Nothing playing" else playback.title.ifBlank { "Audio" },
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // When the item has no show name, this line shows the player's connection status
            // instead.
            Text(playback.show ?: if (playback.connected) "MediaSession connected" else "Player connecting…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            // Position 90_000 of 360_000 ms gives 0.25. An unknown duration of 0 gives 0 and
            // disables the slider, which also avoids dividing by zero.
            val fraction = if (duration > 0) playback.positionMs.toFloat() / duration.toFloat() else 0f
            // Seeks on every drag step, not only on release. A fraction of 0.5 of 360_000 ms seeks
            // to 180_000. coerceIn keeps the thumb in range if the position overshoots the
            // duration.
            Slider(
                value = fraction.coerceIn(0f, 1f),
                onValueChange = { frac -> if (duration > 0) PlayerHub.seekTo((duration * frac).toLong()) },
                enabled = duration > 0,
                modifier = Modifier.semantics {
                    contentDescription = "Playback position"; stateDescription = "${formatTime(playback.positionMs)} of ${formatTime(duration)}"
                },
            )
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The skip buttons offset the last reported position, not a live one.
                TextButton(onClick = { PlayerHub.seekTo(playback.positionMs - 15_000) }, modifier = Modifier.semantics { contentDescription = "Seek back 15 seconds" }) { Text("-15s") }
                IconButton(onClick = { PlayerHub.toggle() }) {
                    Icon(if (playback.playing) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = if (playback.playing) "Pause" else "Play")
                }
                TextButton(onClick = { PlayerHub.seekTo(playback.positionMs + 30_000) }, modifier = Modifier.semantics { contentDescription = "Seek forward 30 seconds" }) { Text("+30s") }
                Text("${formatTime(playback.positionMs)} / ${formatTime(duration)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // Speed chips; the one matching the current speed is selected.
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (s in SPEEDS) {
                    val selected = abs(playback.speed - s) < 0.01f
                    FilterChip(
                        selected = selected,
                        onClick = { PlayerHub.setSpeed(s) },
                        label = { Text("${s.toString().removeSuffix(".0")}×") }
                    )
                }
            }
        }
    }
}

/**
 * Tapping anywhere on the row calls onPlay. The play/pause icon only shows state and is not a
 * separate button.
 */
@Composable
private fun QueueRow(
    item: ListenItem,
    artwork: ListenArtwork? = null,
    isCurrent: Boolean,
    playing: Boolean,
    positionMs: Long,
    onPlay: () -> Unit,
    onRemove: () -> Unit,
    downloadProgress: Float? = null,
    downloadError: String? = null,
    onDownload: () -> Unit = {},
    onMoveUp: () -> Unit = {},
    onMoveDown: () -> Unit = {},
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (isCurrent) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
        onClick = onPlay,
    ) {
        Row(
            Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ArtworkThumb(artwork, item, size = 40.dp)
            Icon(if (playing) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = if (playing) "Pause" else "Play")
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(item.title, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge, maxLines = 2)
                Text(
                    buildString {
                        item.show?.let { append(it); append(" · ") }
                        append(item.durationMs.takeIf { it > 0 }?.let(::formatTime) ?: "Duration unknown")
                        if (positionMs > 0) { append(" · "); append(formatTime(positionMs)) }
                        if (item.downloaded) append(" · downloaded")
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Shares the row's width with the title column, at weight 0.6 against 1.
            downloadError?.let { error ->
                Text(error, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(0.6f), maxLines = 2)
            }
            // Both arrows are always shown. The callbacks default to no-ops, and the caller's
            // bounds checks turn them into no-ops at the ends of the visible list.
            Column {
                IconButton(onClick = onMoveUp, modifier = Modifier.semantics { contentDescription = "Move ${item.title} up in queue" }) { Text("↑") }
                IconButton(onClick = onMoveDown, modifier = Modifier.semantics { contentDescription = "Move ${item.title} down in queue" }) { Text("↓") }
            }
            // A finished download takes precedence over progress, and progress over the button.
            // Progress 0.423 shows "42%".
            if (item.downloaded) {
                Icon(Icons.Default.DownloadDone, contentDescription = "Downloaded")
            } else if (downloadProgress != null) {
                Text("${(downloadProgress * 100).toInt()}%", style = MaterialTheme.typography.labelSmall)
            } else {
                IconButton(onClick = onDownload) { Text("⬇") }
            }
            IconButton(onClick = onRemove) { Icon(Icons.Default.Close, contentDescription = "Remove") }
        }
    }
}

/**
 * Truncates to whole seconds, so 999 ms shows "0:00". Zero or negative input also gives "0:00".
 * 3_723_000 ms gives 1:02:03 and 754_000 ms gives 12:34; hours appear only when at least one whole
 * hour is present.
 */
private fun formatTime(ms: Long): String {
    if (ms <= 0) return "0:00"
    val totalSeconds = ms / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}
