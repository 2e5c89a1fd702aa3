package com.mivora.app.listen

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlin.text.Regex

/**
 * Pure decisions for the download path: the attempt budget caps failures, the schedule backs off
 * exponentially with a server `Retry-After` floor, only retryable failures retry, and completion
 * is gated on the byte total matching exactly.
 */
object DownloadPolicy {
    /** Total failures before an item is given up on. */
    const val MAX_ATTEMPTS = 5

    const val ATTEMPT_BUDGET_MILLIS = 480_000L
    const val MIN_BACKOFF_SECONDS = 10L
    private const val MAX_BACKOFF_SECONDS = 1_800L
    private val NAME_UNSAFE = Regex("[^A-Za-z0-9._-]")

    /** Stable per-item file name: the id with unsafe characters replaced. */
    fun fileNameFor(itemId: String): String = NAME_UNSAFE.replace(itemId, "_") + ".audio"

    /**
     * The second argument is true only when metered networks are disallowed.
     */
    fun constraintsFor(preferences: DownloadPreferences): DownloadConstraints =
        DownloadConstraints(true, !preferences.allowMetered)

    /** Exponential backoff for a failed attempt `attempt` (1-based failures so far). */
    fun backoffSeconds(attempt: Int): Long {
        // Attempts below 1 count as 1, and the exponent stops at 16 so the shift stays small. With
        // 10 s doubling, attempt 1 waits 10 s, attempt 3 waits 40 s, and attempt 9 would be 2,560
        // s but is clamped to 1,800 s.
        val exponent = (attempt.coerceAtLeast(1) - 1).coerceAtMost(16)
        return (MIN_BACKOFF_SECONDS shl exponent).coerceIn(MIN_BACKOFF_SECONDS, MAX_BACKOFF_SECONDS)
    }

    /** Next delay honouring the server's Retry-After as a floor.
     * Clamped to [backoffSeconds]'s ceiling so a server cannot schedule a multi-hour delay. */
    fun retryDelaySeconds(attempt: Int, retryAfterSeconds: Long?): Long =
        maxOf(backoffSeconds(attempt), (retryAfterSeconds ?: 0L).coerceIn(0L, MAX_BACKOFF_SECONDS))

    /** Retry only while permitted and under the attempt budget. */
    fun canRetry(failures: Int, retryable: Boolean): Boolean = retryable && failures < MAX_ATTEMPTS

    /** A user pause always retries; otherwise retry only while under the attempt budget. */
    fun step(paused: Boolean, failures: Int): DownloadStep = when {
        // A pause retries regardless of how many failures have accumulated, so pausing never
        // exhausts the budget.
        paused -> DownloadStep.RETRY
        failures < MAX_ATTEMPTS -> DownloadStep.RETRY
        else -> DownloadStep.GIVE_UP
    }

    /** The streamed bytes must equal a stated positive total exactly. */
    fun canMarkComplete(bytes: Long, totalBytes: Long?): Boolean =
        totalBytes != null && totalBytes > 0 && bytes == totalBytes

    /** Does a target of [requiredBytes] still fit beside the [reserveBytes] floor?
     * Unreadable free space (null [availableBytes]) fails open. [reserveBytes] and
     * [requiredBytes] are clamped at zero. */
    fun hasSpace(
        availableBytes: Long?,
        requiredBytes: Long?,
        reserveBytes: Long,
    ): Boolean {
        if (availableBytes == null) return true
        val reserve = reserveBytes.coerceAtLeast(0)
        // Free space at or below the reserve fails even when the requirement is unknown or zero.
        if (availableBytes <= reserve) return false
        if (requiredBytes == null) return true
        val needed = requiredBytes.coerceAtLeast(0)
        return availableBytes - needed >= reserve
    }

    /** Positive byte shortfall, else null. Unreadable free space or an unknown requirement
     * reports no shortfall. */
    fun missingSpace(
        availableBytes: Long?,
        requiredBytes: Long?,
        reserveBytes: Long,
    ): Long? {
        if (availableBytes == null) return null
        val reserve = reserveBytes.coerceAtLeast(0)
        requiredBytes ?: return null
        // The reserve is added to the requirement. For example, with available 120, required 50
        // and reserve 100, the shortfall is 30.
        val needed = requiredBytes.coerceAtLeast(0) + reserve
        val missing = needed - availableBytes
        return missing.takeIf { it > 0 }
    }
}
