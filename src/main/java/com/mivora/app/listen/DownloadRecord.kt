/*
 * Serializable snapshot of one item's download, with derived activity and progress values.
 */
package com.mivora.app.listen

import kotlinx.serialization.Serializable

@Serializable data class DownloadRecord(
    val itemId: String,
    val url: String,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val bytes: Long = 0,
    val totalBytes: Long? = null,
    val etag: String? = null,
    val attempts: Int = 0,
    val failures: Int = 0,
    val error: String? = null,
    val updatedAt: Long = 0,
) {
    /**
     * Paused downloads still count as active.
     */
    val active: Boolean get() = status == DownloadStatus.QUEUED || status == DownloadStatus.RUNNING || status == DownloadStatus.PAUSED
    /**
     * Null when the total is unknown or zero; 50 of 200 bytes gives 0.25, and overshoot clamps to
     * 1.
     */
    val progress: Float? get() = totalBytes?.takeIf { it > 0 }?.let { (bytes.toDouble() / it).toFloat().coerceIn(0f, 1f) }
}
