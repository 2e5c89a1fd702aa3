/*
 * Keeps an ordered queue of listen items plus a current-item id in memory, publishes it through
 * StateFlows and saves it as JSON in a directory. Every store built for the same absolute path
 * shares one Core from a process-wide map, so they share state, lock and writer thread. Each
 * mutation runs a pure transform under the lock. Before the file has loaded, transforms are queued
 * and later replayed over the loaded queue. After the load, each resulting snapshot is handed to a
 * single-thread executor that writes a temp file and moves it over the real one.
 */
package com.mivora.app.listen

import android.content.Context
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * File-backed Listen queue with reactive state. A per-directory core exposes eager in-memory
 * StateFlows so mutations made before the load finishes remain visible and are applied on top of
 * the loaded queue. The private executor is FIFO, so writes requested before the load cannot jump
 * ahead of the loaded snapshot. Callers needing that snapshot can call [awaitReady].
 */
class ListenStore private constructor(dir: File, asynchronousLoad: Boolean) {
    /**
     * Loads on the calling thread, so a freshly created Core already reflects the file when the
     * constructor returns.
     */
    constructor(dir: File) : this(dir, asynchronousLoad = false)
    constructor(context: Context) : this(
        context.applicationContext.filesDir,
        asynchronousLoad = true,
    )

    val directory: File = dir.absoluteFile
    /**
     * The first store for a path decides the load mode. Later stores for the same path reuse that
     * Core and ignore their own asynchronousLoad flag.
     */
    private val core: Core = shared.computeIfAbsent(dir.absolutePath) {
        Core(dir, asynchronousLoad)
    }
    val state: StateFlow<ListenQueue> get() = core.state
    val errors: StateFlow<String?> get() = core.errors
    fun queue(): ListenQueue = state.value
    suspend fun awaitReady() { core.ready.await() }
    /** Blocks until every write accepted before this call has reached disk. */
    fun flushBlocking() { core.writer.submit {}.get() }

    private fun mutate(transform: (ListenQueue) -> ListenQueue) = core.mutate(transform)

    /**
     * Re-adding a URL keeps the old id, position, download state and etag, and moves the merged
     * item to the end. result can be read after mutate because Core.mutate runs the transform
     * synchronously before returning.
     */
    fun add(item: ListenItem): ListenItem {
        var result = item
        mutate { current ->
            val existing = current.items.firstOrNull { it.url == item.url }
            result = existing?.let {
                item.copy(
                    id = it.id,
                    positionMs = it.positionMs,
                    downloaded = it.downloaded,
                    localPath = it.localPath,
                    etag = it.etag,
                )
            } ?: item
            current.copy(items = current.items.filterNot { it.url == item.url } + result)
        }
        return result
    }
    fun items(): List<ListenItem> = queue().items
    fun item(id: String): ListenItem? = queue().items.firstOrNull { it.id == id }
    fun remove(id: String) = mutate {
        val items = it.items.filterNot { item -> item.id == id }
        val currentId = it.currentId?.takeUnless { current -> current == id }
        it.copy(items = items, currentId = currentId)
    }
    /**
     * Example: with items [a, b, c], move(a, 2) gives index 0 and target 2, and removing then
     * inserting yields [b, c, a]. A missing id or an out-of-range target returns false, but the
     * unchanged queue still goes through mutate and is persisted.
     */
    fun move(id: String, offset: Int): Boolean {
        var moved = false
        mutate { current ->
            val index = current.items.indexOfFirst { it.id == id }
            val target = index + offset
            if (index < 0 || target !in current.items.indices) current
            else {
                moved = true
                val list = current.items.toMutableList()
                list.add(target, list.removeAt(index))
                current.copy(items = list)
            }
        }
        return moved
    }
    fun clearPlayed() = mutate { it.copy(items = it.items.filterNot(ListenItem::played)) }
    fun setCurrent(id: String?) = mutate { it.copy(currentId = id) }
    fun current(): ListenItem? = queue().currentId?.let(::item)
    /**
     * A duration of zero or less keeps the stored duration. A negative position becomes 0, and a
     * null played keeps the existing flag.
     */
    fun updatePosition(id: String, positionMs: Long, durationMs: Long = 0L, played: Boolean? = null) =
        mutate { queue ->
            queue.copy(items = queue.items.map {
                if (it.id != id) it
                else it.copy(
                    durationMs = durationMs.takeIf { value -> value > 0L } ?: it.durationMs,
                    positionMs = positionMs.coerceAtLeast(0L),
                    played = played ?: it.played,
                )
            })
        }

    fun clearDownloaded(id: String) = mutate { queue ->
        queue.copy(items = queue.items.map {
            if (it.id == id) it.copy(downloaded = false, localPath = null, etag = null) else it
        })
    }

    /**
     * A null etag keeps the item's previous etag rather than clearing it.
     */
    fun markDownloaded(id: String, path: String, etag: String? = null) = mutate { queue ->
        queue.copy(items = queue.items.map {
            if (it.id == id) it.copy(downloaded = true, localPath = path, etag = etag ?: it.etag)
            else it
        })
    }

    /** Neighbors in queue order, wrapping around; the first item when no id is given. */
    fun next(afterId: String?): ListenItem? = items().let { queue ->
        if (queue.isEmpty()) null else if (afterId == null) queue.first()
        else queue.indexOfFirst { it.id == afterId }.takeIf { it >= 0 }?.let { queue[(it + 1) % queue.size] }
    }

    /**
     * Example: in a queue of 3, the item at index 0 gives (0 - 1 + 3) % 3 = 2, the last item. A
     * null id returns the first item, and an unknown id returns null.
     */
    fun previous(beforeId: String?): ListenItem? = items().let { queue ->
        if (queue.isEmpty()) null else if (beforeId == null) queue.first()
        else queue.indexOfFirst { it.id == beforeId }.takeIf { it >= 0 }
            ?.let { queue[(it - 1 + queue.size) % queue.size] }
    }

    private class Core(val dir: File, asynchronous: Boolean) {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        val file = File(dir, "listen-queue.json")
        val state = MutableStateFlow(ListenQueue())
        val errors = MutableStateFlow<String?>(null)
        val ready = CompletableDeferred<Unit>()
        val writer = Executors.newSingleThreadExecutor { Thread(it, "listen-store-io").apply { isDaemon = true } }
        val lock = Any()
        /**
         * loaded and pending are read and written only while holding lock.
         */
        var loaded = false
        val pending = mutableListOf<(ListenQueue) -> ListenQueue>()

        init {
            val loadAndApply: () -> Unit = {
                val loadedQueue = try {
                    // A missing file is treated as an empty queue without setting an error.
                    if (file.exists()) json.decodeFromString(ListenQueue.serializer(), file.readText()) else ListenQueue()
                } catch (error: Exception) {
                    errors.value = "Could not read queue: ${error.javaClass.simpleName}"
                    ListenQueue()
                }
                synchronized(lock) {
                    // Replays the queued transforms in call order over the disk contents. This
                    // replaces the state those transforms had produced on the empty starting
                    // queue.
                    state.value = pending.fold(loadedQueue) { queue, transform -> transform(queue) }
                    loaded = true
                    // Only the queued transforms need saving here, since a plain load leaves the
                    // file as it was.
                    if (pending.isNotEmpty()) persist(state.value)
                    pending.clear()
                    ready.complete(Unit)
                }
            }
            // In asynchronous mode the load is the first task on the writer. Because the executor
            // is FIFO, no persist task can overwrite the file before it has been read.
            if (asynchronous) writer.execute(loadAndApply) else loadAndApply()
        }

        fun mutate(transform: (ListenQueue) -> ListenQueue) {
            synchronized(lock) {
                // The state is updated immediately even before loading, so observers see the
                // change at once.
                state.value = transform(state.value)
                if (!loaded) pending += transform else {
                    // The snapshot is captured under the lock, so disk writes happen in the same
                    // order as the mutations.
                    val snapshot = state.value
                    writer.execute { persist(snapshot) }
                }
            }
        }

        private fun persist(queue: ListenQueue) {
            try {
                dir.mkdirs()
                // The data is written and fsynced to a temp file, then renamed, so the real file
                // always holds a complete queue. Where an atomic move is unsupported, it falls
                // back to a plain replacing move.
                val tmp = File(dir, "listen-queue.json.tmp")
                tmp.outputStream().use { stream ->
                    stream.write(json.encodeToString(ListenQueue.serializer(), queue).toByteArray())
                    stream.fd.sync()
                }
                try { Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
                catch (unsupported: AtomicMoveNotSupportedException) { Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING) }
                // A successful save also clears any earlier read error.
                errors.value = null
            } catch (error: Exception) {
                errors.value = "Queue save failed: ${error.javaClass.simpleName}"
            }
        }
    }

    companion object {
        private val shared = ConcurrentHashMap<String, Core>()

        fun forgetForTest(dir: File) {
            // shutdown lets already-queued writes finish. The next store built for this path
            // creates a new Core and reloads from disk.
            shared.remove(dir.absolutePath)?.writer?.shutdown()
        }
    }
}
