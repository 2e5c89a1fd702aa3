/*
 * Models the four ways one download attempt can end; every outcome carries the bytes, the optional
 * total and the etag, while Complete and Cancelled always report a null error and Retry and Failed
 * require a non-null one.
 */
package com.mivora.app.listen

/**
 * Result of one download attempt.
 */
sealed class DownloadOutcome {
    abstract val bytes: Long
    abstract val totalBytes: Long?
    abstract val etag: String?
    abstract val error: String?

    data class Complete(
        override val bytes: Long,
        override val totalBytes: Long?,
        override val etag: String?,
        val path: String,
    ) : DownloadOutcome() { override val error: String? get() = null }

    /**
     * A constructor may omit both the retry delay hint and the paused flag; they default to null
     * and false.
     */
    data class Retry(
        override val bytes: Long,
        override val totalBytes: Long?,
        override val etag: String?,
        override val error: String,
        val retryAfterSeconds: Long? = null,
        val paused: Boolean = false,
    ) : DownloadOutcome()

    /**
     * The unauthorized flag defaults to false.
     */
    data class Failed(
        override val bytes: Long,
        override val totalBytes: Long?,
        override val etag: String?,
        override val error: String,
        val unauthorized: Boolean = false,
    ) : DownloadOutcome()

    data class Cancelled(
        override val bytes: Long,
        override val totalBytes: Long?,
        override val etag: String?,
    ) : DownloadOutcome() { override val error: String? get() = null }
}
