package com.mivora.app.listen

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * The one place a download is requested, observed and settled.
 *
 * It ties the record to the engine through the scheduler. Every download
 * settles its waiters at most once, whatever path it ends by — a dispatch
 * that throws, a completed record, a cancel.
 */
class DownloadCoordinator(
    private val store: ListenStore,
    private val downloads: DownloadStore,
    private val engine: DownloadEngine,
    private val scheduler: DownloadScheduler,
    private val preferences: () -> DownloadPreferences = { DownloadPreferences() },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /** Suspends until [downloads] is ready and recovery has run. */
    suspend fun awaitReady() = ready.await()

    private val waiters = ConcurrentHashMap<String, MutableList<(Boolean) -> Unit>>()
    private val settled = ConcurrentHashMap<String, Boolean>()
    private val dispatched = ConcurrentHashMap.newKeySet<String>()
    private val ready = CompletableDeferred<Unit>()

    private val _progress = MutableStateFlow<Map<String, Float>>(emptyMap())

    /** Live fraction per in-flight item, carried by the store's snapshot. */
    val progress: StateFlow<Map<String, Float>> = _progress

    init {
        scope.launch {
            // Recovery reads the stored records, so it waits for the store to load them.
            downloads.awaitReady()
            // A failing recovery must still complete ready, or awaitReady would suspend forever.
            runCatching { recover() }
            ready.complete(Unit)
            // collect does not return, so ready has to be completed before it.
            downloads.state.collect { reconcile(it) }
        }
    }

    /** Re-attach anything that was queued, running or paused when the process died. */
    fun recover() {
        val active = downloads.records().values.filter {
            it.status == DownloadStatus.QUEUED ||
                it.status == DownloadStatus.RUNNING ||
                it.status == DownloadStatus.PAUSED
        }
        // A refusal fails the record, as in request: a request racing recovery finds the id
        // dispatched and leaves its outcome to this one.
        active.forEach { record -> runCatching { enqueue(record.itemId) }.onFailure { downloads.markFailed(record.itemId, it.message) } }
        reconcile(downloads.records())
    }

    /**
     * Start (or join) the fetch for [item]. [onDone] fires once with whether
     * the bytes are on disk. If the item was already complete and its file
     * still exists, it is marked complete again without a new fetch.
     * Dispatch happens asynchronously on [scope].
     */
    fun request(item: ListenItem, onDone: (Boolean) -> Unit = {}) {
        synchronized(waiters) {
            waiters.computeIfAbsent(item.id) { mutableListOf() }.add(onDone)
        }
        // Clears the earlier outcome; otherwise a re-request of a settled item would never call
        // its new waiters.
        settled.remove(item.id)

        // Read before markQueued, which overwrites the status this check depends on.
        val wasComplete = downloads.record(item.id)?.status == DownloadStatus.COMPLETE
        downloads.markQueued(item)
        scope.launch { reconcile(downloads.records()) }
        // Lets the dispatch below enqueue again even if an earlier run marked this id.
        dispatched.remove(item.id)
        scope.launch {
            runCatching { dispatch(item, wasComplete) }
                .onFailure { downloads.markFailed(item.id, it.message); settle(item.id, success = false) }
        }
    }

    fun cancel(itemId: String) {
        downloads.markCancelled(itemId)
        settle(itemId, success = false)
        scope.launch { reconcile(downloads.records()) }
        dispatched.remove(itemId)
        scope.launch {
            runCatching { scheduler.cancel(itemId) }
        }
    }

    /** Delete the audiobook: cancel any work, drop the bytes and the record. */
    fun remove(itemId: String) {
        downloads.markCancelled(itemId)
        settle(itemId, success = false)
        scope.launch { reconcile(downloads.records()) }
        dispatched.remove(itemId)
        scope.launch {
            runCatching { scheduler.cancel(itemId) }
            // Runs after the scheduler cancel, so the work is stopped before its file is
            // discarded.
            RangeTransfer.discardPartial(engine.fileForId(itemId))
            downloads.forget(itemId)
        }
    }

    suspend fun awaitIdle() {
        // Returns at once if the current snapshot already has no active record.
        downloads.state.first { records -> records.values.none { it.active } }
    }

    fun progressFor(itemId: String): Float? = _progress.value[itemId]

    fun record(itemId: String) = downloads.record(itemId)

    /** Fold the store's records onto the item model and settle waiters. */
    fun reconcile(records: Map<String, DownloadRecord> = downloads.records()) {
        // Only active records with a known fraction appear, so finished items drop out of the map.
        _progress.value = records.values
            .filter { record -> record.active }
            .mapNotNull { record -> record.progress?.let { progress -> record.itemId to progress } }
            .toMap()
        records.values.forEach { record ->
            when (record.status) {
                DownloadStatus.COMPLETE -> {
                    val item = store.item(record.itemId)
                    if (item != null && !item.downloaded) {
                        val file = engine.fileForId(record.itemId)
                        if (file.exists()) {
                            store.markDownloaded(record.itemId, file.absolutePath, record.etag)
                        }
                    }
                    settle(record.itemId, success = true)
                }
                DownloadStatus.FAILED,
                DownloadStatus.CANCELLED,
                -> settle(record.itemId, success = false)
                else -> Unit
            }
        }
    }

    private fun dispatch(item: ListenItem, wasComplete: Boolean) {
        val record = downloads.record(item.id)
        val file = engine.fileFor(item)
        if (wasComplete && record != null && file.exists()) {
            val size = file.length()
            downloads.markComplete(
                item.id,
                bytes = size,
                totalBytes = record.totalBytes ?: size,
                etag = record.etag ?: item.etag,
            )
            store.markDownloaded(item.id, file.absolutePath, record.etag ?: item.etag)
            settle(item.id, success = true)
            return
        }
        enqueue(item.id)
    }

    private fun enqueue(itemId: String) {
        // Guards against enqueuing the same id twice, for example from recovery and a request. On
        // failure the id is dropped so a later call can retry, and the failure goes on to the caller.
        if (!dispatched.add(itemId)) return
        runCatching {
            scheduler.enqueue(itemId, DownloadPolicy.constraintsFor(preferences()))
        }.onFailure { dispatched.remove(itemId) }.getOrThrow()
    }

    private fun settle(itemId: String, success: Boolean) {
        // The putIfAbsent makes settling a one-shot per request: whichever path gets here first
        // wins, and later COMPLETE, FAILED or CANCELLED records are no-ops until request clears
        // the entry.
        if (settled.putIfAbsent(itemId, success) != null) return
        // Removing the list under the same lock as request's add means a waiter either lands in
        // this list or starts a fresh one for the next settle, never both.
        val listeners = synchronized(waiters) { waiters.remove(itemId) } ?: return
        // Each listener is isolated so one that throws cannot stop the rest from hearing the
        // outcome.
        listeners.forEach { listener -> runCatching { listener(success) } }
    }
}
