/*
 * A media session service that owns one ExoPlayer, exposes it to controllers, and keeps playback
 * state across restarts. The queue and position are saved as JSON to a snapshot file when the item
 * changes, when playback starts or stops, and every five seconds while playing. That file rebuilds
 * the queue on creation and on playback resumption. Item positions are reported to ListenStore. A
 * sleep timer is kept in shared preferences and published in session extras, and it pauses at a
 * deadline or at the end of the current item; all coroutines share one main-thread scope that
 * onDestroy cancels.
 */
package com.mivora.app.listen

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.mivora.app.data.ConnectionStore
import com.mivora.app.data.CredentialStore
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Name of the snapshot file in filesDir; the write goes through a sibling temporary file first.
 */
private const val SnapshotFile = "playback-session.json"
/**
 * Metadata extras key that marks an item as music or listen; snapshot entries without it are saved
 * as music.
 */
private const val PlaybackMode = "playback_mode"
private const val PlaybackModeMusic = "music"
private const val PlaybackModeListen = "listen"
private const val PlayerPreferences = "playback"
/**
 * Preferences key holding the sleep deadline in epoch milliseconds; an absent or zero value means
 * no timer.
 */
private const val SleepDeadline = "sleep_deadline"

@OptIn(UnstableApi::class)
class ListenService : MediaSessionService() {
    private lateinit var player: ExoPlayer
    private lateinit var store: ListenStore
    private var session: MediaSession? = null
    /**
     * Id of the item that persistPosition writes to; it is kept when a transition reports no item.
     */
    private var currentItemId: String? = null
    private var ticker: Job? = null
    private var timer: Job? = null
    /**
     * Main.immediate keeps every player call on the main thread, and SupervisorJob stops one
     * failed child from cancelling the other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Unknown fields in a saved file are skipped rather than failing the decode, and fields still
     * at their defaults are written anyway.
     */
    private val snapshotJson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    /**
     * Serializes snapshot writes so two launched saves cannot interleave on the shared temporary
     * file.
     */
    private val snapshotLock = Mutex()

    /**
     * Any failure, such as a missing file or bad JSON, gives a default PlaybackSnapshot instead of
     * an exception.
     */
    private suspend fun readSnapshot(): PlaybackSnapshot = withContext(Dispatchers.IO) {
        runCatching {
            snapshotJson.decodeFromString<PlaybackSnapshot>(File(filesDir, SnapshotFile).readText())
        }.getOrElse { PlaybackSnapshot() }
    }

    private fun snapshot() {
        // An empty queue saves nothing, so the previous file stays in place.
        if (!::player.isInitialized || player.mediaItemCount == 0) return
        val items = (0 until player.mediaItemCount).map { i ->
            val item = player.getMediaItemAt(i)
            PlaybackEntry(
                id = item.mediaId,
                uri = item.localConfiguration?.uri.toString(),
                title = item.mediaMetadata.title?.toString().orEmpty(),
                artist = item.mediaMetadata.artist?.toString().orEmpty(),
                artwork = item.mediaMetadata.artworkUri?.toString(),
                mode = item.mediaMetadata.extras?.getString(PlaybackMode) ?: PlaybackModeMusic
            )
        }
        // Index and position are clamped to zero or more so negative player values never reach the
        // file.
        val snapshot = PlaybackSnapshot(
            items = items,
            index = player.currentMediaItemIndex.coerceAtLeast(0),
            position = player.currentPosition.coerceAtLeast(0L)
        )
        // The player state is read here on the main thread, and only the file work moves to IO.
        scope.launch(Dispatchers.IO) {
            snapshotLock.withLock {
                // Written to a temporary file first, then moved over the saved one in a single step.
                val destination = File(filesDir, SnapshotFile)
                val temporary = File(filesDir, "playback-session.tmp")
                temporary.outputStream().use { stream ->
                    stream.write(snapshotJson.encodeToString(snapshot).toByteArray())
                    // Flushes the bytes to storage before the move, so the final name never points
                    // at a partly written file.
                    stream.fd.sync()
                }
                Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The store must exist before the data source below, because that source reads
        // store.items() on every request.
        store = ListenStore(this)
        // Streams of queue items from a configured server carry its token cookie, with the same
        // source and mount checks as downloads.
        val connections = ConnectionStore(this)
        val credentials = CredentialStore(this)
        val auth = DownloadAuth(
            MediaAuth({ connections.load().connections }, { id: String -> credentials.read(id) }),
            { connections.load().connections },
        )
        // For each request, the URL is matched against stored items to find a sourceId, which may
        // be null. The auth lookup's name/value pair becomes an extra header; with no credential,
        // the spec is used unchanged.
        val dataSource = ResolvingDataSource.Factory(DefaultDataSource.Factory(this)) { spec ->
            val url = spec.uri.toString()
            auth.credentialFor(url, store.items().firstOrNull { it.url == url }?.sourceId)
                ?.let { (name, value) -> spec.withAdditionalHeaders(mapOf(name to value)) } ?: spec
        }
        // The player pauses when headphones are unplugged, handles audio focus itself, and holds a
        // local wake lock while playing.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
            .setHandleAudioBecomingNoisy(true)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true
            )
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                currentItemId = mediaItem?.mediaId ?: currentItemId
                snapshot()
                // Only listen-mode items become the store's current item; music items only update
                // currentItemId.
                if (mediaItem?.mediaMetadata?.extras?.getString(PlaybackMode) == PlaybackModeListen) {
                    store.setCurrent(currentItemId)
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // A pause writes the position once. The ticker is not stopped here, but its loop
                // does nothing while the player is not playing.
                if (isPlaying) startTicker() else persistPosition()
                snapshot()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    // Ready starts the ticker even when paused; startTicker ignores repeat calls.
                    Player.STATE_READY -> startTicker()
                    Player.STATE_ENDED -> {
                        persistPosition(played = true)
                        stopTicker()
                    }
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // The end-of-item sleep pauses once; playing on does not pause every later item.
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) player.pauseAtEndOfMediaItems = false
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                // An automatic transition means the previous item was played to its end.
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    // Uses the finished item's own id from oldPosition rather than currentItemId.
                    // Its last position is passed as the duration too, so position equals
                    // duration.
                    val id = oldPosition.mediaItem?.mediaId ?: return
                    store.updatePosition(
                        id = id,
                        positionMs = oldPosition.positionMs,
                        durationMs = oldPosition.positionMs,
                        played = true
                    )
                }
            }
        })
        // Tapping the session opens MainActivity by class name, reusing the instance if it is
        // already on top.
        val launch = PendingIntent.getActivity(
            this,
            0,
            Intent()
                .setClassName(packageName, "com.mivora.app.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        session = MediaSession.Builder(this, player)
            .setCallback(object : MediaSession.Callback {
                override fun onConnect(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo
                ): MediaSession.ConnectionResult {
                    // Only this app's own package and controllers that media3 marks as trusted may
                    // connect.
                    if (controller.packageName != packageName && !controller.isTrusted) {
                        return MediaSession.ConnectionResult.reject()
                    }
                    // Adds the two sleep-timer commands to the default set so controllers are
                    // allowed to send them.
                    val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                        .buildUpon()
                        .add(SessionCommand("timer.set", Bundle.EMPTY))
                        .add(SessionCommand("timer.end", Bundle.EMPTY))
                        .build()
                    return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailableSessionCommands(commands).build()
                }

                override fun onPlaybackResumption(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo
                ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
                    // The future is completed from a coroutine once the file is read; a missing
                    // file resolves to whatever the default snapshot holds.
                    val future = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
                    scope.launch {
                        runCatching { readSnapshot() }
                            .onSuccess { saved ->
                                future.set(
                                    MediaSession.MediaItemsWithStartPosition(
                                        saved.items.map(PlaybackEntry::mediaItem),
                                        saved.index, saved.position
                                    )
                                )
                            }
                            .onFailure(future::setException)
                    }
                    return future
                }

                override fun onCustomCommand(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    command: SessionCommand,
                    args: Bundle
                ): ListenableFuture<SessionResult> {
                    when (command.customAction) {
                        "timer.set" -> {
                            // The deadline is in epoch milliseconds; a Bundle without the key
                            // gives 0, which clears the timer.
                            setTimer(args.getLong("deadline"))
                            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                        }
                        "timer.end" -> {
                            // Pauses at the end of the current item, in place of a running timer.
                            // Any later setTimer call resets this flag.
                            setTimer(0)
                            // Must follow setTimer(0), because setTimer resets this flag.
                            player.pauseAtEndOfMediaItems = true
                            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                        }
                        else -> return Futures.immediateFuture(
                            SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED)
                        )
                    }
                }
            })
            .setSessionActivity(launch)
            .build()
        // Restores a pending timer first; a deadline already in the past makes setTimer pause
        // almost at once.
        scope.launch {
            val deadline = withContext(Dispatchers.IO) {
                getSharedPreferences(PlayerPreferences, MODE_PRIVATE)
                    .getLong(SleepDeadline, 0L)
            }
            if (deadline > 0L) setTimer(deadline)
            val saved = readSnapshot()
            // The saved queue is loaded only if nothing was loaded in the meantime, such as by a
            // resumption request.
            if (player.mediaItemCount == 0 && saved.items.isNotEmpty()) {
                // The saved index is clamped into range: index 7 with three items becomes 2.
                player.setMediaItems(
                    saved.items.map(PlaybackEntry::mediaItem),
                    saved.index.coerceIn(saved.items.indices),
                    saved.position
                )
                player.prepare()
            }
        }
    }

    private fun setTimer(deadline: Long) {
        // Only one timer runs at a time; each call cancels the previous one and clears the
        // end-of-item pause.
        timer?.cancel()
        player.pauseAtEndOfMediaItems = false
        // Controllers see the new deadline; 0 is published when the timer is cleared.
        session?.setSessionExtras(Bundle().apply { putLong("sleep_deadline", deadline) })
        scope.launch(Dispatchers.IO) {
            getSharedPreferences(PlayerPreferences, MODE_PRIVATE)
                .edit()
                .putLong(SleepDeadline, deadline)
                .commit()
        }
        if (deadline <= 0L) return
        timer = scope.launch {
            // Waits for the remaining time: a deadline 60000 ms ahead waits 60 seconds, and a past
            // one waits 0.
            delay((deadline - System.currentTimeMillis()).coerceAtLeast(0))
            player.pause()
            // After firing, the extras and the stored deadline are cleared so a restart does not
            // set the timer again.
            session?.setSessionExtras(Bundle.EMPTY)
            withContext(Dispatchers.IO) {
                getSharedPreferences(PlayerPreferences, MODE_PRIVATE)
                    .edit()
                    .remove(SleepDeadline)
                    .commit()
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        session

    /**
     * Replaces the whole queue with this one listen item. The id is set first so position writes
     * from the following player callbacks go to this item.
     */
    fun playItem(item: ListenItem) {
        currentItemId = item.id
        store.setCurrent(item.id)
        val metadata = MediaMetadata.Builder()
            .setTitle(item.title)
            .setArtist(item.show ?: "Listen")
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setExtras(Bundle().apply { putString(PlaybackMode, PlaybackModeListen) })
            .build()
        // Uses the local file only when the item is marked downloaded and the file still exists;
        // otherwise it streams from the URL, which gets the auth header above.
        val uri = item.localPath
            ?.takeIf { item.downloaded && File(it).exists() }
            ?: item.url
        val media = MediaItem.Builder()
            .setMediaId(item.id)
            .setUri(uri)
            .setMediaMetadata(metadata)
            .build()
        // Playback starts at the stored position, with negative values clamped to 0.
        player.setMediaItem(media, item.positionMs.coerceAtLeast(0))
        player.prepare()
        player.playWhenReady = true
    }

    private fun startTicker() {
        // Keeps a single ticker loop however often ready or playing events arrive.
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            while (true) {
                delay(5_000)
                if (player.isPlaying) {
                    persistPosition()
                    snapshot()
                }
            }
        }
    }

    private fun stopTicker() {
        ticker?.cancel()
        ticker = null
    }

    /**
     * With no current id nothing is written. An unknown duration, which is not positive, is stored
     * as 0, and played is passed through as given.
     */
    private fun persistPosition(played: Boolean? = null) {
        val id = currentItemId ?: return
        store.updatePosition(
            id = id,
            positionMs = player.currentPosition.coerceAtLeast(0),
            durationMs = player.duration.takeIf { it > 0 } ?: 0,
            played = played
        )
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        persistPosition()
        // If the app's task is removed while audio is playing, the service keeps running;
        // otherwise it stops itself.
        if (!player.isPlaying) stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        persistPosition()
        stopTicker()
        // The player is released before the session that wraps it.
        session?.run {
            player.release()
            release()
        }
        session = null
        timer?.cancel()
        // Cancels every coroutine still running in the scope, including the timer and any snapshot
        // write that has not started.
        scope.coroutineContext[Job]?.cancel()
        super.onDestroy()
    }
}
