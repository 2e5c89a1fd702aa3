package com.mivora.app.listen

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * Persistent, observable download queue state, one entry per [ListenItem].
 *
 * Concurrency: every mutation lands in [_state] under [lock] and hands a snapshot to the
 * single-threaded [writer]; a later mutation submits a newer snapshot, and snapshots are persisted
 * in submission order, so a stale on-disk file can never shadow a newer in-memory state even
 * though [update] returns before the write even starts.
 */
class DownloadStore private constructor(private val dir: File) {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val file = File(dir, "downloads.json")
    private val lock = Any()
    /**
     * The thread is a daemon, so writes still queued when the process exits can be lost unless
     * flushBlocking is called.
     */
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "listen-download-state").apply { isDaemon = true }
    }

    private val _state = MutableStateFlow<Map<String, DownloadRecord>>(emptyMap())
    val state: StateFlow<Map<String, DownloadRecord>> = _state

    private val ready = CompletableDeferred<Unit>()

    // Mutations that happen before the async load completes. `load()` folds these on top of
    // whatever it decoded from disk under the same lock, so an early mutation can never be lost
    // to the disk snapshot overwriting it.
    private val pending = HashMap<String, DownloadRecord>()
    private val removals = HashSet<String>()
    private var loaded = false  // guarded by `lock`

    init {
        // load() is the first task on the single-threaded writer, so every persist queued later
        // runs only after the disk contents have been merged in.
        writer.execute { load() }
    }

    /** Completes after the initial disk load. */
    suspend fun awaitReady() = ready.await()

    /** Snapshot of current records, keyed by item id. */
    fun records(): Map<String, DownloadRecord> = _state.value

    fun record(itemId: String): DownloadRecord? = _state.value[itemId]

    /**
     * Only markQueued can create a record. Bytes, totalBytes, etag and attempts carry over, so a
     * requeued download keeps its progress.
     */
    fun markQueued(item: ListenItem, at: Long = System.currentTimeMillis()) = update(item.id, at) { old ->
        DownloadRecord(
            itemId = item.id,
            url = item.url,
            status = DownloadStatus.QUEUED,
            bytes = old?.bytes ?: 0,
            totalBytes = old?.totalBytes,
            etag = old?.etag ?: item.etag,
            attempts = old?.attempts ?: 0,
        )
    }

    /**
     * attempts counts each start of a run, including runs resumed after a pause.
     */
    fun markRunning(itemId: String, at: Long = System.currentTimeMillis()) = update(itemId, at) { old ->
        old?.copy(status = DownloadStatus.RUNNING, attempts = old.attempts + 1, error = null)
    }

    /**
     * A negative byte count is stored as 0. A null total keeps the known total.
     */
    fun markProgress(itemId: String, bytes: Long, totalBytes: Long?, at: Long = System.currentTimeMillis()) = update(itemId, at) { old ->
        old?.copy(bytes = bytes.coerceAtLeast(0), totalBytes = totalBytes ?: old.totalBytes)
    }

    fun markPaused(itemId: String, at: Long = System.currentTimeMillis()) = update(itemId, at) { old ->
        old?.copy(status = DownloadStatus.PAUSED, failures = 0, error = null)
    }

    fun markComplete(itemId: String, bytes: Long, totalBytes: Long?, etag: String?, at: Long = System.currentTimeMillis()) = update(itemId, at) { old ->
        old?.copy(
            status = DownloadStatus.COMPLETE,
            bytes = bytes.coerceAtLeast(0),
            totalBytes = totalBytes ?: old.totalBytes,
            etag = etag ?: old.etag,
            failures = 0,
            error = null,
        )
    }

    fun markFailed(itemId: String, error: String?, at: Long = System.currentTimeMillis()) = update(itemId, at) { old ->
        old?.copy(status = DownloadStatus.FAILED, failures = old.failures + 1, error = error)
    }

    /** A retryable failure: the record stays queued for the next attempt and keeps the error. */
    fun markRetrying(itemId: String, error: String?, at: Long = System.currentTimeMillis()) = update(itemId, at) { old ->
        old?.copy(status = DownloadStatus.QUEUED, failures = old.failures + 1, error = error)
    }

    fun markCancelled(itemId: String, at: Long = System.currentTimeMillis()) = update(itemId, at) { old ->
        old?.copy(status = DownloadStatus.CANCELLED, error = null)
    }

    /** Drop the record outright. */
    fun forget(itemId: String) {
        synchronized(lock) {
            val current = _state.value
            if (itemId in current) {
                val next = current - itemId
                _state.value = next
                if (!loaded) {
                    pending.remove(itemId)
                    removals.add(itemId)
                } else {
                    writer.execute { persist(next) }
                }
                return
            }
            // Not in memory yet: the record may still be on disk, waiting for load().
            if (!loaded) removals.add(itemId)
        }
    }

    /** Drain every queued disk write. */
    fun flushBlocking() {
        // The writer runs tasks in submission order, so when this empty task finishes, every
        // earlier persist has already run.
        writer.submit { }.get()
    }

    private fun update(itemId: String, at: Long, transform: (DownloadRecord?) -> DownloadRecord?) {
        mutate { current ->
            val next = transform(current[itemId]) ?: return@mutate current
            // The stored itemId is forced to the map key because read() rebuilds the map by
            // itemId.
            current + (itemId to next.copy(itemId = itemId, updatedAt = at))
        }
    }

    private fun mutate(transform: (Map<String, DownloadRecord>) -> Map<String, DownloadRecord>) {
        synchronized(lock) {
            val current = _state.value
            val next = transform(current)
            // If nothing changed, nothing is emitted to observers and no file write is queued.
            if (next == current) return
            _state.value = next
            if (loaded) {
                writer.execute { persist(next) }
            } else {
                // Defer until load() folds its disk contents in; the persist that follows the load
                // writes this whole merged snapshot anyway.
                for (key in current.keys + next.keys) {
                    val updated = next[key]
                    if (updated == null) {
                        pending.remove(key)
                        removals.add(key)
                    } else {
                        removals.remove(key)
                        pending[key] = updated
                    }
                }
            }
        }
    }

    /**
     * Read the file and fold the mutations that happened before the disk read finished on top of
     * it under the same lock.
     */
    private fun load() {
        var restored: Map<String, DownloadRecord> = emptyMap()
        var merged: Map<String, DownloadRecord> = emptyMap()
        try {
            restored = read()
            merged = restored
            synchronized(lock) {
                val map = restored.toMutableMap()
                for ((id, record) in pending) map[id] = record
                // Removals are applied after pending. This works because mutate and forget never
                // leave one key in both sets.
                for (id in removals) map.remove(id)
                merged = map
                _state.value = map
                loaded = true
                pending.clear()
                removals.clear()
            }
        } catch (_: Exception) {
        } finally {
            // ready is completed even if loading throws, so awaitReady never hangs.
            ready.complete(Unit)
        }
        // Only worth rewriting the file if a mutation that raced the load changed what was on disk.
        if (merged != restored) persist(merged)
    }

    private fun persist(records: Map<String, DownloadRecord>) {
        try {
            dir.mkdirs()
            val tmp = File(dir, "downloads.json.tmp")
            tmp.outputStream().use { out ->
                val bytes = json.encodeToString(DownloadSnapshot.serializer(), DownloadSnapshot(records.values.toList()))
                    .toByteArray(Charsets.UTF_8)
                out.write(bytes)
                // The bytes are flushed to disk before the rename, so the rename never exposes a
                // partly written file.
                out.fd.sync()
            }
            try {
                // The move replaces the old file in one step, so a reader sees either the old file
                // or the new one in full.
                Files.move(
                    tmp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // If the filesystem cannot move atomically, this fallback still replaces the file,
                // but not in one step.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (_: Exception) { }
    }

    private fun read(): Map<String, DownloadRecord> {
        return try {
            if (file.exists()) {
                val snap = json.decodeFromString(DownloadSnapshot.serializer(), file.readText())
                // If two records share an itemId, the later one wins.
                snap.records.associateBy { it.itemId }
            } else emptyMap()
        } catch (_: Exception) { emptyMap() }
    }

    companion object {
        // Keyed by absolute path so two stores never fight over one file, and every caller in the
        // process shares the same instance for one directory.
        private val shared = ConcurrentHashMap<String, DownloadStore>()

        /**
         * computeIfAbsent creates at most one store per path, even when callers race.
         */
        fun open(dir: File): DownloadStore =
            shared.computeIfAbsent(dir.absolutePath) { DownloadStore(File(it)) }

        /** Tests only: forget the instance and stop its writer. */
        fun forgetForTest(dir: File) {
            shared.remove(dir.absolutePath)?.writer?.shutdown()
        }
    }
}
