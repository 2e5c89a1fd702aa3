package com.mivora.app.listen

import java.io.File
import java.io.FileOutputStream
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

// Ranged, resumable HTTP file transfer. Keeps a sidecar (PartialMeta) with the
// validator and byte total, resumes with Range: bytes=cursor- plus If-Range,
// and fsyncs before reporting a completed download.
class RangeTransfer(
    private val client: OkHttpClient,
    private val authHeader: (String) -> Pair<String, String>? = { null },
    private val redirectGuard: ((String) -> okhttp3.Interceptor?)? = null
) {

    data class Result(
        val file: File,
        val complete: Boolean,
        /** Bytes on disk for this URL after this attempt. */
        val bytes: Long,
        /** Byte total persisted in the sidecar, if known. */
        val totalBytes: Long?,
        /** Validator (ETag, else Last-Modified) captured this attempt; null if none. */
        val etag: String?,
        val error: String? = null,
        val cancelled: Boolean = false,
        /** Intentional user/app pause. Keep bytes + sidecar; not a failure. */
        val paused: Boolean = false,
        /**
         * The on-disk bytes are not trustworthy for a resume (validator
         * change, range start mismatch, 416 mismatch, overrun).
         */
        val restart: Boolean = false,
        /** Server rejected the source as unauthorized (401/403). */
        val unauthorized: Boolean = false,
        val code: Int? = null,
        /** Retry-After seconds from the response, if any. */
        val retryAfterSeconds: Long? = null
    )

    /**
     * @param etag expected validator from a prior HEAD/GET, or null.
     * @param isCancelled polled while streaming; flush+sync then return cancelled.
     * @param shouldPause polled while streaming; flush+sync then return paused.
     * @param credential per-call override taking precedence over [authHeader].
     * @param onProgress (cursor, total) for UI progress.
     * @param maxBytes cap on the advertised total; larger files fail.
     */
    fun fetch(
        url: String,
        target: File,
        etag: String? = null,
        isCancelled: () -> Boolean = { false },
        shouldPause: (() -> Boolean)? = null,
        credential: ((String) -> Pair<String, String>?)? = null,
        onProgress: ((cursor: Long, total: Long?) -> Unit)? = null,
        maxBytes: Long? = null
    ): Result {
        // When the per-call credential returns null, the instance-wide authHeader is used.
        val authorization = credential?.invoke(url) ?: authHeader(url)
        val guardedClient = guardedClient(url)

        val diskMeta = PartialMeta.read(target)
        // The resume cursor is the file length. The sidecar supplies only the validator and total.
        var resume = if (target.exists()) target.length() else 0L
        // An empty validator string is treated as no validator.
        val requestValidator = etag?.takeIf { it.isNotEmpty() }
        val cursorValidator = diskMeta?.etag?.takeIf { it.isNotEmpty() }
        val cursorTotal = diskMeta?.total
        // Drop the partial when the validator changed or the cursor already
        // exceeds the recorded total.
        val validatorChanged = resume > 0L && requestValidator != null &&
            cursorValidator != null && requestValidator != cursorValidator
        // For example, a 1200-byte file with a recorded total of 1000 cannot be a prefix, so it is
        // dropped.
        val impossibleCursor = resume > 0L &&
            cursorTotal != null && cursorTotal > 0L && resume > cursorTotal
        if (validatorChanged || impossibleCursor) {
            discard(target)
            resume = 0L
        }
        // Prefer the caller's validator, else the one recorded in the sidecar.
        val firstValidator = requestValidator ?: cursorValidator
        // Cancellation is checked before any network traffic, and the partial is reported as it
        // stands.
        if (isCancelled()) {
            return Result(target, false, resume, cursorTotal, firstValidator, cancelled = true)
        }
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "term-llm-android/1.0")
            // An explicit identity encoding keeps OkHttp from transparently
            // decompressing, so bytes on wire == bytes on disk.
            .header("Accept-Encoding", "identity")
            .apply { authorization?.let { header(it.first, it.second) } }
            .apply {
                if (resume > 0L) {
                    header("Range", "bytes=$resume-")
                    // With If-Range, an unchanged object yields 206 from the cursor and a changed
                    // one yields a full 200. Without a validator, only Range is sent.
                    if (firstValidator != null) header("If-Range", firstValidator)
                }
            }
            .build()
        val response = try {
            guardedClient.newCall(request).execute()
        } catch (e: Exception) {
            // A transport failure leaves the file and sidecar untouched, so a later call can still
            // resume.
            return Result(target, false, resume, cursorTotal, firstValidator,
                error = e.message ?: "request failed")
        }
        return response.use { resp ->
            val nextValidator = resp.header("ETag")
                ?: resp.header("Last-Modified")
                ?: firstValidator
            // Only the delta-seconds form is parsed. An HTTP-date Retry-After yields null.
            val retryAfter = resp.header("Retry-After")?.trim()?.toLongOrNull()
            // A 206 carrying a different validator than the one sent in If-Range means the bytes
            // after the cursor belong to another object, so nothing is appended and the caller is
            // told to restart. When the response has neither ETag nor Last-Modified, the validator
            // falls back to the one sent, so a missing header never triggers this.
            if (resp.code == 206 && firstValidator != null && nextValidator != firstValidator) {
                Result(
                    target, false, resume, cursorTotal, nextValidator,
                    error = "resource validator changed", restart = true,
                    code = 206)
            } else {
            // Auth failures are checked before the status dispatch and leave the file and sidecar
            // as they were.
            if (resp.code == 401 || resp.code == 403) {
                Result(target, false, resume, cursorTotal, nextValidator,
                    error = "HTTP ${resp.code}", unauthorized = true, code = resp.code)
            } else when (resp.code) {
                200 -> replaceWhole(
                    url, target, resp, guardedClient, authorization, nextValidator,
                    retryAfter, isCancelled, shouldPause, onProgress, maxBytes)
                206 -> appendRange(
                    url, target, resp, guardedClient, authorization, resume,
                    nextValidator, retryAfter, isCancelled, shouldPause, onProgress, maxBytes)
                416 -> verifyWhole(
                    url, target, guardedClient, authorization, resume, nextValidator, retryAfter)
                else -> Result(
                    target, false, resume, cursorTotal, nextValidator,
                    error = "HTTP ${resp.code}", code = resp.code, retryAfterSeconds = retryAfter)
            }
            }
        }
    }

    private fun appendRange(
        url: String, target: File, resp: Response,
        guardedClient: OkHttpClient,
        authorization: Pair<String, String>?,
        resume: Long, validator: String?, retryAfter: Long?,
        isCancelled: () -> Boolean, shouldPause: (() -> Boolean)?,
        onProgress: ((Long, Long?) -> Unit)?, maxBytes: Long?
    ): Result {
        val range = parseContentRange(resp.header("Content-Range"))
        val total = range?.total
        // The cap applies only when Content-Range gives a total. A `*` total streams without a
        // size check.
        if (total != null && maxBytes != null && total > maxBytes) {
            discard(target)
            return Result(target, false, 0L, total, validator,
                error = "file too large ($total bytes)", code = 206)
        }
        val body = resp.body ?: return Result(
            target, false, resume, total, validator, error = "empty body", code = 206)
        // A missing or malformed Content-Range counts as a mismatch, because appending needs a
        // known start offset.
        val rangeStartMismatch = range?.start?.let { it != resume } ?: true
        // A 206 whose range does not start at our cursor is never appended;
        // the existing prefix is left in place.
        if (rangeStartMismatch) {
            return Result(target, false, resume, total, validator,
                error = "range start mismatch", restart = true, code = 206)
        }
        val stream = if (rangeStartMismatch) Streamed(resume, false, null)
        else try {
            target.parentFile?.mkdirs()
            // Record the sidecar before appending so a crash leaves a cursor
            // that describes at most the durable prefix.
            PartialMeta.write(target, total, validator)
            FileOutputStream(target, true).use { out ->
                val streamed = stream(body, out, resume, total, isCancelled, shouldPause, onProgress)
                // Flush and sync failures are swallowed. The result still reports the length that
                // is on disk.
                runCatching { out.flush(); out.fd.sync() }
                streamed
            }
        } catch (e: Exception) {
            return Result(target, false, target.length(), total, validator,
                error = "write failed: ${e.message ?: e.javaClass.simpleName}", code = 206)
        }
        // The byte count comes from the file, not the stream counter, so results describe what is
        // actually stored.
        val written = target.length()
        return if (stream.cancelled) {
            // The sidecar is rewritten after every stop, so the saved total and validator stay
            // paired with the kept bytes.
            PartialMeta.write(target, total, validator)
            Result(target, false, written, total, validator, cancelled = true, code = 206)
        } else if (stream.paused) {
            PartialMeta.write(target, total, validator)
            Result(target, false, written, total, validator, paused = true, code = 206)
        } else if (stream.error != null) {
            PartialMeta.write(target, total, validator)
            Result(target, false, written, total, validator,
                error = stream.error, restart = stream.error.startsWith(OVERRUN),
                code = 206)
        } else {
            PartialMeta.write(target, total, validator)
            if (rangeStartMismatch) {
                return Result(target, false, written, total, validator,
                    error = "range start mismatch", restart = true, code = 206)
            }
            if (downloadComplete(written, total)) {
                Result(target, true, written, total, validator, code = 206)
            } else if (total != null && written < total) {
                Result(target, false, written, total, validator, code = 206)
            } else {
                // The Content-Range total is unknown (`*`), so the byte count
                // alone is no completion proof; ask HEAD for the length and
                // complete only when it matches exactly.
                val authoritative = if (total == null)
                    headLength(guardedClient, url, authorization)
                else null
                val completedTotal = if (total != null) total else authoritative?.first
                val completedValidator = authoritative?.second ?: validator
                if (completedTotal != null) {
                    PartialMeta.write(target, completedTotal, completedValidator)
                }
                // For example, 5000 bytes written and a HEAD length of 5000 completes. A HEAD
                // length of 6000 leaves the result incomplete with no error, and the cursor at
                // 5000.
                if (downloadComplete(written, completedTotal)) {
                    return Result(target, true, written, completedTotal,
                        completedValidator, code = 206)
                }
                // Unknown or failed HEAD: the bytes are kept, but the result is
                // not reported complete.
                Result(target, false, written, completedTotal, completedValidator,
                    error = if (completedTotal == null) "length unknown" else null,
                    code = 206, retryAfterSeconds = retryAfter)
            }
        }
    }

    private fun replaceWhole(
        url: String, target: File, resp: Response,
        guardedClient: OkHttpClient,
        authorization: Pair<String, String>?,
        validator: String?, retryAfter: Long?,
        isCancelled: () -> Boolean, shouldPause: (() -> Boolean)?,
        onProgress: ((Long, Long?) -> Unit)?, maxBytes: Long?
    ): Result {
        // A 200 carries the whole object from offset 0, so earlier bytes cannot be appended and
        // are removed first. This also happens when the size check below then fails.
        discard(target)
        // A contentLength of -1 (unknown) becomes null, and then maxBytes cannot be enforced.
        var total = resp.body?.contentLength()?.takeIf { it >= 0L }
        if (total != null && maxBytes != null && total > maxBytes) {
            return Result(target, false, 0L, total, validator,
                error = "file too large ($total bytes)", code = 200)
        }
        val body = resp.body ?: return Result(
            target, false, 0L, total, validator, error = "empty body", code = 200)
        val stream = try {
            target.parentFile?.mkdirs()
            PartialMeta.write(target, total, validator)
            FileOutputStream(target, false).use { out ->
                val streamed = stream(body, out, 0L, total, isCancelled, shouldPause, onProgress)
                runCatching { out.flush(); out.fd.sync() }
                streamed
            }
        } catch (e: Exception) {
            return Result(target, false, target.length(), total, validator,
                error = "write failed: ${e.message ?: e.javaClass.simpleName}", code = 200)
        }
        val written = target.length()
        var completeValidator = validator
        return if (stream.cancelled) {
            PartialMeta.write(target, total, validator)
            Result(target, false, written, total, validator, cancelled = true, code = 200)
        } else if (stream.paused) {
            PartialMeta.write(target, total, validator)
            Result(target, false, written, total, validator, paused = true, code = 200)
        } else if (stream.error != null) {
            PartialMeta.write(target, total, validator)
            Result(target, false, written, total, validator,
                error = stream.error, restart = stream.error.startsWith(OVERRUN),
                code = 200)
        } else {
            if (total == null) {
                val authoritative = headLength(guardedClient, url, authorization)
                if (authoritative != null) {
                    total = authoritative.first
                    completeValidator = authoritative.second ?: completeValidator
                }
            }
            PartialMeta.write(target, total, completeValidator)
            if (downloadComplete(written, total)) {
                Result(target, true, written, total, completeValidator, code = 200)
            } else {
                // Same as append: keep the bytes, but report an unknown length
                // as an error.
                Result(target, false, written, total, completeValidator,
                    error = if (total == null) "length unknown" else null,
                    code = 200, retryAfterSeconds = retryAfter)
            }
        }
    }

    private fun verifyWhole(
        url: String, target: File,
        guardedClient: OkHttpClient,
        authorization: Pair<String, String>?,
        resume: Long, validator: String?, retryAfter: Long?
    ): Result {
        // 416 while we have a cursor means resume > remote length OR a changed
        // object. Trust the bytes only if the current length, taken from HEAD
        // metadata, exactly equals local bytes.
        val current = headLength(guardedClient, url, authorization)
        val remoteTotal = current?.first
        val remoteValidator = current?.second ?: validator
        // A validator missing on either side counts as a match, so only two known, differing
        // validators reject the bytes.
        val sameValidator = validator == null || current?.second == null ||
            validator == current.second
        // For example, resume 1000 with a HEAD Content-Length of 1000 and a matching validator
        // means the file was already whole, and it is reported complete.
        return if (remoteTotal != null && remoteTotal > 0L &&
            remoteTotal == resume && sameValidator) {
            PartialMeta.write(target, remoteTotal, remoteValidator)
            Result(target, true, resume, remoteTotal, remoteValidator, code = 416)
        } else {
            // Also handles a total that exceeds the cursor: the cursor is
            // untrustworthy either way, so start over.
            discard(target)
            Result(target, false, 0L, remoteTotal, remoteValidator,
                error = "range not satisfiable; restarted", restart = true,
                code = 416, retryAfterSeconds = retryAfter)
        }
    }

    private data class Streamed(
        val bytes: Long, val cancelled: Boolean, val error: String?,
        val paused: Boolean = false
    )

    /** Streams [body] into [out] counting from [base], syncing every
        SYNC_INTERVAL bytes, with overrun detection, labeled errors,
        cancellation, pause and progress. */
    private fun stream(
        body: ResponseBody, out: FileOutputStream, base: Long, total: Long?,
        isCancelled: () -> Boolean, shouldPause: (() -> Boolean)?,
        onProgress: ((Long, Long?) -> Unit)?
    ): Streamed {
        /**
         * The counter starts at the resume offset, so progress and the overrun check use absolute
         * file positions against the full-object total.
         */
        var bytes = base
        var sinceSync = 0L
        val buf = ByteArray(BUFFER_SIZE)
        return try {
            body.byteStream().use { input ->
                while (true) {
                    if (isCancelled()) return Streamed(bytes, true, null)
                    // Cancel and pause are polled between reads. A read that blocks delays them
                    // until it returns.
                    if (shouldPause?.invoke() == true) return Streamed(bytes, false, null, true)
                    val n = input.read(buf)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    bytes += n
                    sinceSync += n
                    // At most about SYNC_INTERVAL plus one buffer (1 MiB + 64 KiB) can be unsynced
                    // when a crash happens.
                    if (sinceSync >= SYNC_INTERVAL) {
                        out.flush()
                        out.fd.sync()
                        sinceSync = 0L
                    }
                    // The check runs after the write, so overrun bytes are already on disk. With
                    // total 1000 and a final 64 KiB chunk, the count can reach 1064 before this
                    // returns. The matching restart flag marks the file as unusable for a resume.
                    if (total != null && bytes > total) {
                        return Streamed(bytes, false, "$OVERRUN the advertised length")
                    }
                    onProgress?.invoke(bytes, total)
                }
            }
            Streamed(bytes, false, null)
        } catch (e: Exception) {
            Streamed(bytes, false, "read failed: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    private fun headLength(
        client: OkHttpClient, url: String,
        authorization: Pair<String, String>?
    ): Pair<Long, String?>? = try {
        val request = Request.Builder()
            .url(url)
            .head()
            .header("User-Agent", "term-llm-android/1.0")
            .header("Accept-Encoding", "identity")
            .apply { authorization?.let { header(it.first, it.second) } }
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            // A successful HEAD without a Content-Length gives no length. Non-2xx responses and
            // exceptions also yield null.
            val length = response.header("Content-Length")?.toLongOrNull() ?: return@use null
            Pair(length, response.header("ETag") ?: response.header("Last-Modified"))
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Adds the redirect guard for the URL's origin, if there is one. An
     * unparsable URL or a null guard keeps the base client.
     */
    private fun guardedClient(url: String): OkHttpClient {
        val origin = originOf(url) ?: return client
        val guard = redirectGuard?.invoke(origin)
            ?: return client
        // newBuilder shares the base client's connection pool and dispatcher. Only the interceptor
        // list differs.
        return client.newBuilder().addNetworkInterceptor(guard).build()
    }

    /** scheme://host[:port], with the port only when it is not the default. */
    private fun originOf(url: String): String? {
        val parsed = url.toHttpUrlOrNull() ?: return null
        val port = if (parsed.port == HttpUrl.defaultPort(parsed.scheme)) ""
            else ":${parsed.port}"
        return "${parsed.scheme}://${parsed.host}$port"
    }

    private data class ContentRange(val start: Long, val end: Long, val total: Long?)

    /** `bytes start-end/total` (total may be `*`). Malformed -> null. */
    private fun parseContentRange(value: String?): ContentRange? {
        val raw = value?.takeIf { it.isNotBlank() } ?: return null
        val spec = raw.trim().let {
            if (it.startsWith("bytes", ignoreCase = true)) it.substring(5).trim() else it
        }
        val rangePart = spec.substringBefore('/', "")
        val totalPart = spec.substringAfter('/', "").trim()
        val start = rangePart.substringBefore('-', "").trim().toLongOrNull() ?: return null
        val end = rangePart.substringAfter('-', "").trim().toLongOrNull() ?: return null
        val total = totalPart.toLongOrNull() // `*` -> null
        return ContentRange(start, end, total)
    }

    companion object {
        private const val BUFFER_SIZE = 64 * 1024
        private const val SYNC_INTERVAL = 1L * 1024 * 1024
        private const val OVERRUN = "server sent more than"

        /** Deletes the partial file and its sidecar metadata. */
        fun discardPartial(target: File) {
            // A failed delete is ignored, but the sidecar is still cleared.
            runCatching { if (target.exists()) target.delete() }
            PartialMeta.clear(target)
        }

        /**
         * A zero or unknown total never counts as complete, whatever the byte count.
         */
        private fun downloadComplete(bytes: Long, total: Long?): Boolean =
            total != null && total > 0L && bytes == total
    }

    private fun discard(target: File) {
        discardPartial(target)
    }
}
