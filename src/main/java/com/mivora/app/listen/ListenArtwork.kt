package com.mivora.app.listen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Downloads remote cover bytes once and keeps them as a local file, one per
 * artwork URL and owner.
 */
class ListenArtwork(
    private val dir: File,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
    private val decorate: (Request.Builder, String, String?) -> Request.Builder = { req, _, _ -> req },
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    // Access-ordered cache of decoded covers, capped at MAX_MEMORY entries.
    private val memory = object : LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        // Called after every put; with access order on, the cover read or written least recently
        // is dropped once a 25th entry arrives.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?): Boolean =
            size > MAX_MEMORY
    }

    // Failed fetches are remembered so the same cover isn't retried before
    // RETRY_DELAY_MS has passed.
    private val failures = mutableMapOf<String, Long>()

    fun ensureDir() {
        if (!dir.exists()) dir.mkdirs()
    }

    /** Deterministic, name-safe filename for an artwork URL + server. */
    fun fileName(url: String, ownerId: String?): String {
        // The owner is hashed with the URL, so one URL under two owners gets two files; a null
        // owner hashes as "public".
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${ownerId ?: "public"} $url".toByteArray())
        // Keeps the first 16 of 32 digest bytes, giving 32 hex characters plus ".img".
        val hex = digest.take(16).joinToString("") { "%02x".format(it) }
        return "$hex.img"
    }

    fun file(item: ListenItem): File? = savedFile(item.artworkUrl, item.sourceId)

    fun savedFile(url: String?, ownerId: String?): File? {
        if (url.isNullOrBlank()) return null
        val candidate = File(dir, fileName(url, ownerId))
        // A zero-length file counts as absent.
        return candidate.takeIf { it.exists() && it.length() > 0 }
    }

    /**
     * Fetches and stores a cover, blocking the calling thread. Returns the
     * local file, or null when there is no artwork or the fetch fails.
     */
    fun fetch(item: ListenItem): File? {
        val url = item.artworkUrl ?: return null
        savedFile(url, item.sourceId)?.let { return it }
        val name = fileName(url, item.sourceId)
        val failedAt = failures[name]
        // A failure at t=1_000 blocks calls until t=61_000; any call before that returns null
        // without touching the network.
        if (failedAt != null && now() - failedAt < RETRY_DELAY_MS) return null
        ensureDir()
        val response = try {
            val request = decorate(Request.Builder().url(url).get(), url, item.sourceId).build()
            client.newCall(request).execute()
        } catch (_: Exception) {
            failures[name] = now()
            return null
        }
        try {
            response.use { r ->
                if (!r.isSuccessful) {
                    failures[name] = now()
                    return null
                }
                // A missing body returns null without recording a failure, so the next call tries
                // again at once.
                val bytes = r.body?.bytes() ?: return null
                if (bytes.isEmpty()) {
                    failures[name] = now()
                    return null
                }
                // Write to a side file first so a partial download never
                // appears under the final name.
                val target = File(dir, name)
                val partial = File(dir, "$name.part")
                partial.writeBytes(bytes)
                if (!partial.renameTo(target)) {
                    partial.delete()
                    failures[name] = now()
                    return null
                }
                failures.remove(name)
                return target
            }
        } catch (_: Exception) {
            failures[name] = now()
            return null
        }
    }

    /**
     * A decoded bitmap of the cached cover. Null when the artwork hasn't been
     * cached yet or can't be decoded.
     */
    fun bitmap(item: ListenItem): Bitmap? {
        val url = item.artworkUrl ?: return null
        val key = fileName(url, item.sourceId)
        // Lookup and insert lock separately, so two threads can decode the same file; the later
        // put wins.
        synchronized(memory) { memory[key] }?.let { return it }
        val file = savedFile(item.artworkUrl, item.sourceId) ?: return null
        val decoded = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        synchronized(memory) { memory[key] = decoded }
        return decoded
    }

    /**
     * Deletes any cached cover file no longer referenced by [keeping] and drops
     * the matching decoded bitmaps.
     */
    fun prune(keeping: List<ListenItem>) {
        ensureDir()
        // Names ending in ".part" never match a kept name, so leftover side files are deleted here
        // too.
        val keep = keeping.mapNotNull { item -> item.artworkUrl?.let { fileName(it, item.sourceId) } }.toSet()
        dir.listFiles()?.forEach { file ->
            if (file.name !in keep) file.delete()
        }
        // Removing keys through the key view also drops their bitmaps.
        synchronized(memory) { memory.keys.retainAll(keep) }
    }

    companion object {
        private const val MAX_MEMORY = 24
        const val RETRY_DELAY_MS = 60_000L
    }
}
