package com.mivora.app.listen

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mivora.app.data.Connection
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow

/**
 * Thin facade over the shared background download stack — see [DownloadRuntime] / [DownloadCoordinator]
 * — delivering its `(Boolean) -> Unit` callbacks on the main thread.
 */
class ListenDownloader(
    private val context: Context,
    private val store: ListenStore,
    private val mediaAuth: MediaAuth? = null,
    connections: () -> List<Connection> = { emptyList() },
    preferences: () -> DownloadPreferences = { DownloadSettings.read(context) },
) {
    // SupervisorJob keeps one failed download from cancelling the other coroutines in this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val runtime = DownloadRuntime.forContext(context, mediaAuth, connections, preferences, store.directory)
    private val coordinator = runtime.coordinator(store, scope)

    // Created on first use and null when no main looper exists; [onMain] then calls blocks
    // directly.
    private val mainHandler: Handler? by lazy {
        Looper.getMainLooper()?.let(::Handler)
    }

    /** Episode id → 0..1 while fetching. */
    val progress: StateFlow<Map<String, Float>> = coordinator.progress

    /** Download records by item id. */
    val downloads: StateFlow<Map<String, DownloadRecord>> = runtime.downloads.state

    fun ledgerFile(): File = runtime.ledger.file()

    /** Counts bytes toward today's total in the download ledger. */
    fun recordBytes(count: Long) = runtime.ledger.record(count)

    fun todayBytes(): Long = runtime.ledger.bytesToday()

    fun fileFor(item: ListenItem): File = runtime.engine.fileFor(item)

    /** Suspends until the downloads index and the coordinator are ready. */
    suspend fun awaitReady() {
        // The downloads index is awaited before the coordinator.
        runtime.downloads.awaitReady()
        coordinator.awaitReady()
    }

    /** Suspends until ready and every in-flight download has settled. */
    suspend fun awaitIdle() {
        // Readiness comes first, so idleness is only checked once the index and coordinator are
        // both ready.
        awaitReady()
        coordinator.awaitIdle()
    }

    /** Blocking form of [awaitReady] with a bounded timeout. Returns whether it became ready
     * before the timeout. */
    fun awaitReadyBlocking(timeoutMillis: Long = 10_000L): Boolean =
        runBlocking { withTimeoutOrNull(timeoutMillis) { awaitReady(); true } ?: false }

    /** Blocking form of [awaitIdle] with a bounded timeout — see [awaitReadyBlocking]. Returns
     * whether in-flight downloads settled before the timeout. */
    fun awaitIdleBlocking(timeoutMillis: Long = 120_000L): Boolean =
        runBlocking { withTimeoutOrNull(timeoutMillis) { awaitIdle(); true } ?: false }

    fun status(itemId: String): DownloadRecord? = coordinator.record(itemId)

    fun cancel(itemId: String) = coordinator.cancel(itemId)

    fun removeDownload(itemId: String) {
        store.clearDownloaded(itemId)
        coordinator.remove(itemId)
    }

    /**
     * User-initiated. [onDone] reports the result of [DownloadCoordinator.request] on the main thread.
     */
    fun download(item: ListenItem, onDone: (Boolean) -> Unit = {}) {
        // The coordinator's callback may arrive on any thread; the result is moved to the main
        // thread here.
        coordinator.request(item) { ok -> onMain { onDone(ok) } }
    }

    private fun onMain(block: () -> Unit) {
        val handler = mainHandler
        // Runs the block inline when there is no main looper or the caller is already on it, so a
        // callback from the main thread is not deferred behind a post.
        if (handler != null && Looper.myLooper() != handler.looper) handler.post(block) else block()
    }
}
