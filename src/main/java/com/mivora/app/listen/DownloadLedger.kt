package com.mivora.app.listen

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Per-day download-byte ledger. A tiny JSON file mapping a local date to the bytes
 * downloaded that day, shape `{"yyyy-MM-dd":{"bytes":<long>,"transfers":<long>}}`.
 *
 * All numeric values are longs. In-process writers of one file serialize on a shared
 * per-path lock; an unreadable file reads as empty.
 */
class DownloadLedger(private val file: File) {

    /**
     * One lock per absolute path, so two ledgers opened on the same file serialize their
     * read-modify-write and neither drops the other's update.
     */
    private val lock: Any = lockFor(file)

    fun file(): File = file

    /**
     * Record [bytes] downloaded (and [transfers] transfers) against [at]'s day, creating the
     * file/day as needed. Write failures are swallowed, never thrown to the caller.
     *
     * @return the day total after the record, whether or not the write persisted
     */
    fun record(bytes: Long, transfers: Int = 1, at: Long = System.currentTimeMillis()): Long =
        synchronized(lock) {
            // Negative counts clamp to zero, so a record never lowers a day's totals.
            val addedBytes = bytes.coerceAtLeast(0L)
            val addedTransfers = transfers.coerceAtLeast(0).toLong()
            val day = dayKey(at)
            val root = readRoot()
            // A day entry that is not a JSON object counts as empty and is replaced whole.
            val dayObj = root[day]?.let { runCatching { it.jsonObject }.getOrNull() }
            val prevBytes = dayObj?.get("bytes")?.jsonPrimitive?.longOrNull ?: 0L
            val prevTransfers = dayObj?.get("transfers")?.jsonPrimitive?.longOrNull ?: 0L
            val newBytes = prevBytes + addedBytes
            val updatedDay = buildJsonObject {
                put("bytes", newBytes)
                put("transfers", prevTransfers + addedTransfers)
            }
            // Only this day's entry is replaced; every other day is carried over as read.
            val next = JsonObject(root + (day to updatedDay))
            // A failed write is dropped, so the returned total can exceed what a later read sees.
            runCatching {
                file.parentFile?.mkdirs()
                file.writeText(next.toString())
            }
            newBytes
        }

    /** Total bytes recorded for [at]'s day (0 = no spend yet / unreadable file). */
    fun bytesToday(at: Long = System.currentTimeMillis()): Long = bytesOnDay(dayKey(at))

    /** Total bytes recorded for [day] (a `yyyy-MM-dd` key). */
    fun bytesOnDay(day: String): Long = synchronized(lock) {
        // A day entry that is not an object falls to 0 here instead of throwing.
        runCatching {
            readRoot()[day]?.jsonObject?.get("bytes")?.jsonPrimitive?.longOrNull
        }.getOrNull() ?: 0L
    }

    /** Transfer count recorded for [day]. */
    fun transfersOnDay(day: String): Long = synchronized(lock) {
        runCatching {
            readRoot()[day]?.jsonObject?.get("transfers")?.jsonPrimitive?.longOrNull
        }.getOrNull() ?: 0L
    }

    private fun readRoot(): JsonObject =
        runCatching {
            if (file.exists()) Json.parseToJsonElement(file.readText()).jsonObject
            else buildJsonObject { }
        }.getOrNull() ?: buildJsonObject { } // a torn or unreadable file reads as empty

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe; the day follows the
     * default time zone.
     */
    private fun dayKey(at: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(at))

    private companion object {
        /** Process-wide per-path locks shared by every ledger of the same file. */
        val locks = ConcurrentHashMap<String, Any>()

        fun lockFor(file: File): Any =
            locks.computeIfAbsent(file.absolutePath) { Any() }
    }
}
