/*
 * Holds one Media3 controller for the listen session service, built asynchronously by connect, and
 * turns each player event or session-extras change into a fresh PlaybackState on a StateFlow.
 * Play, transport and timer calls do nothing while no controller is connected, so connect has to
 * complete first. Each play method builds MediaItems through the shared builder, fires the
 * start-playback hook, shows the shelf, then sets, prepares and plays. A generation counter lets
 * release discard a connection that finishes later. Sleep timers go out as custom session
 * commands, and the service's deadline comes back through session extras.
 */
package com.mivora.app.listen

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.mivora.app.music.Playlist
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide handle to the Media3 controller of the listen session. The
 * playing queue is built from the library shelf — the chosen item first, the
 * rest in shelf order. Sleep timers are sent to the service as custom session
 * commands.
 */
object PlayerHub {
    /**
     * connect treats either this or connecting being set as already connected or in progress; the
     * code never has both set at once.
     */
    private var controller: MediaController? = null
    private var connecting: ListenableFuture<MediaController>? = null
    var storeRef: ListenStore? = null
    /**
     * Bumped by connect and release; a build whose captured value no longer matches is released
     * unused.
     */
    private var generation = 0
    var onWillStartPlayback: ((Boolean) -> Unit)? = null

    /** Number of active tool invocations; playback started while it is above
     * zero is reported to [onWillStartPlayback] as tool-initiated. */
    @Volatile var toolInvocationDepth: Int = 0

    var pauseHintOnly: Boolean = false

    /** Absolute sleep deadline (epoch ms); null = off. */
    var sleepAt: Long? = null
        /**
         * Written only by startSleepTimer and cancelSleepTimer; the published sleepDeadlineMs is
         * read from session extras instead, and sleepAtEnd leaves this unchanged.
         */
        private set

    /**
     * Replaced whole by publish, and reset to a default PlaybackState on disconnect and release.
     */
    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state

    /** False while the player shelf is dismissed; the next play action shows it again. */
    val shelfVisible = MutableStateFlow(true)
    fun hideShelf() { shelfVisible.value = false }
    fun showShelf() { shelfVisible.value = true }

    /**
     * storeRef is replaced even when a controller already exists or is being built, so a later
     * call can swap the store without reconnecting.
     */
    fun connect(context: Context, store: ListenStore) {
        storeRef = store
        if (controller != null || connecting != null) return
        // Captured so the completion listener can tell whether release or a newer connect has
        // superseded this request.
        val requestGeneration = ++generation
        val token = SessionToken(context, ComponentName(context, ListenService::class.java))
        val future = MediaController.Builder(context.applicationContext, token)
            .setListener(object : MediaController.Listener {
                override fun onDisconnected(controller: MediaController) {
                    // Identity check so a stale controller's disconnect cannot wipe a newer
                    // connection.
                    if (this@PlayerHub.controller === controller) {
                        this@PlayerHub.controller = null
                        connecting = null
                        _state.value = PlaybackState()
                    }
                }

                // The sleep deadline lives in the session extras, which change without a player event.
                override fun onExtrasChanged(controller: MediaController, extras: Bundle) = publish(controller)
            })
            .buildAsync()
        connecting = future
        // The listener runs only once the future is done, so future.get() returns or throws
        // without blocking.
        future.addListener({
            try {
                val c = future.get()
                // release bumps generation, so a build that finishes after release is freed
                // instead of stored.
                if (requestGeneration != generation) {
                    c.release()
                    return@addListener
                }
                connecting = null
                controller = c
                c.addListener(object : Player.Listener {
                    override fun onEvents(player: Player, events: Player.Events) = publish(c)
                })
                publish(c)
            } catch (e: Exception) {
                // Clearing connecting lets a later connect retry; controller stays null.
                connecting = null
                Log.w("MivoRa", "media controller unavailable")
            }
        }, MoreExecutors.directExecutor())
    }

    /**
     * Store metadata for the current media id wins, with the controller's metadata as fallback; a
     * missing or zero sleep_deadline becomes null, and an unknown duration (negative in Media3)
     * falls back to the item's durationMs, then 0.
     */
    private fun publish(c: MediaController) {
        val id = c.currentMediaItem?.mediaId
        val item = id?.let { storeRef?.item(it) }
        _state.value = PlaybackState(
            itemId = id,
            title = item?.title ?: c.mediaMetadata.title?.toString().orEmpty(),
            show = item?.show ?: c.mediaMetadata.artist?.toString(),
            playing = c.isPlaying,
            positionMs = c.currentPosition.coerceAtLeast(0L),
            durationMs = c.duration.takeIf { it > 0 } ?: (item?.durationMs ?: 0L),
            speed = c.playbackParameters.speed,
            connected = true,
            sleepDeadlineMs = c.sessionExtras.getLong("sleep_deadline").takeIf { it > 0 },
        )
    }

    private fun willStartPlayback() {
        onWillStartPlayback?.invoke(toolInvocationDepth > 0)
    }

    /** Start playback anchored at [item]: queue = shelf from the item onward. */
    fun play(item: ListenItem) {
        // With no controller the call is dropped before the store's current item changes.
        val c = controller ?: return
        storeRef?.setCurrent(item.id)
        showShelf()
        willStartPlayback()
        val shelf = storeRef?.items().orEmpty()
        val index = shelf.indexOfFirst { it.id == item.id }
        // From the item's shelf position onward, skipping played items except the chosen one; e.g.
        // shelf A, B(played), C with item B gives B, C. An item not on the shelf plays alone.
        val queue = if (index >= 0) shelf.drop(index).filter { it.id == item.id || !it.played } else listOf(item)
        // Each entry uses its local file only when marked downloaded and the file still exists,
        // otherwise it streams url.
        val items = queue.map { q ->
            val source = (q.localPath?.takeIf { q.downloaded && File(it).exists() }) ?: q.url
            mediaItem(q.id, source, q.title, q.show ?: "Listen", q.artworkUrl, "listen")
        }
        // Resumes unless within 1.5 s of the end; e.g. duration 600000, position 599000 ≥ 598500
        // restarts at 0. With zero duration the position is kept, clamped to 0.
        val startAt = if (item.durationMs > 0 && item.positionMs >= item.durationMs - 1500) 0L else item.positionMs.coerceAtLeast(0L)
        // Index 0 is the chosen item because it heads the queue.
        c.setMediaItems(items, 0, startAt)
        c.prepare()
        c.play()
    }

    /**
     * The playback_mode extra tags the source as "listen", "playlist" or "music"; null or blank
     * artwork gives no artwork URI.
     */
    private fun mediaItem(id: String, uri: String, title: String?, artist: String?, artwork: String?, mode: String): MediaItem {
        val extras = android.os.Bundle().apply { putString("playback_mode", mode) }
        return MediaItem.Builder().setMediaId(id).setUri(uri)
            .setMediaMetadata(MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setArtworkUri(artwork.orEmpty().takeIf { it.isNotBlank() }?.let { Uri.parse(it) })
                .setIsPlayable(true)
                .setIsBrowsable(false)
                .setExtras(extras)
                .build())
            .build()
    }


    /** Play all entries of [playlist] as one queue; absolute paths become file URIs. */
    fun playPlaylist(playlist: Playlist) {
        val c = controller ?: return
        val items = playlist.entries.mapIndexed { index, entry ->
            val source = if (entry.location.startsWith("/")) "file://${entry.location}" else entry.location
            mediaItem("playlist-${playlist.id}-$index", source, entry.title, entry.artist, null, "playlist")
        }
        // An empty playlist returns before the hook fires or the shelf is shown.
        if (items.isEmpty()) return
        willStartPlayback()
        showShelf()
        c.setMediaItems(items)
        c.prepare()
        c.play()
    }

    /** Play a single resolved URI. It does not touch the listen store. */
    fun playUri(mediaId: String, uri: String, title: String, artist: String, artworkUri: String? = null) {
        val c = controller ?: return
        willStartPlayback()
        showShelf()
        // Replaces the whole queue with this single item, starting at 0.
        c.setMediaItem(mediaItem(mediaId, uri, title, artist, artworkUri, "music"), 0L)
        c.prepare()
        c.play()
    }

    fun toggle() {
        val c = controller ?: return
        if (c.isPlaying) c.pause() else c.play()
    }
    fun pause() = controller?.pause()
    fun resume() { controller?.play() }

    /**
     * At the last item nothing happens.
     */
    fun next() { controller?.let { if (it.hasNextMediaItem()) it.seekToNextMediaItem() } }
    fun previous() {
        // At the first item this rewinds the current one to 0.
        controller?.let { if (it.hasPreviousMediaItem()) it.seekToPreviousMediaItem() else it.seekTo(0) }
    }

    fun sleepAtEnd() { controller?.sendCustomCommand(SessionCommand("timer.end", Bundle.EMPTY), Bundle()) }
    fun startSleepTimer(minutes: Int) {
        // Outside 1 to 1440 minutes require throws IllegalArgumentException; e.g. 30 minutes gives
        // a deadline of now plus 1800000 ms.
        require(minutes in 1..1440)
        sleepAt = System.currentTimeMillis() + minutes * 60_000L
        // sleepAt is set even without a controller, in which case the service is never told.
        controller?.let {
            it.sendCustomCommand(SessionCommand("timer.set", Bundle.EMPTY), android.os.Bundle().apply { putLong("deadline", sleepAt!!) })
        }
    }
    fun cancelSleepTimer() {
        sleepAt = null
        // Same command as setting a timer, but the bundle carries no deadline key.
        controller?.sendCustomCommand(SessionCommand("timer.set", Bundle.EMPTY), Bundle())
    }

    /**
     * Publishes at once so the position in state updates without waiting for a player event.
     */
    fun seekTo(positionMs: Long) { controller?.seekTo(positionMs.coerceAtLeast(0L)); publishTick() }
    fun setSpeed(speed: Float) { controller?.setPlaybackSpeed(speed); publishTick() }

    fun artworkBytes(): ByteArray? = controller?.mediaMetadata?.artworkData

    /** Republishes the current state, e.g. to refresh the position. */
    fun publishTick() { controller?.let { publish(it) } }

    fun release() {
        // Bumped first so a build still in flight is released on completion rather than adopted;
        // storeRef and sleepAt are left as they are.
        generation += 1
        connecting?.let(MediaController::releaseFuture)
        connecting = null
        controller?.release(); controller = null
        _state.value = PlaybackState()
    }
}
