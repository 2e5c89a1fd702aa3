package com.mivora.app.push

import kotlin.random.Random

/**
 * Pure policy for the push reader's reconnect loop: stall detection, jittered exponential
 * backoff, endpoint comparison, and classification of each HTTP outcome as transient-retry
 * or permanent. Callers adapt their HTTP response to a status code.
 */
object PushStreamPolicy {

    /** Exponential backoff starts at 1s and is capped at 60s. */
    const val BASE_BACKOFF_MS = 1_000L
    const val MAX_BACKOFF_MS = 60_000L

    /** No bytes for this long ⇒ declare the socket dead and reconnect. */
    const val STALL_TIMEOUT_MS = 90_000L

    /** What to do with one HTTP outcome. */
    sealed class Verdict {
        /** Reconnect after backoff. Covers a missing status, 2xx, 408/425/429, 5xx and anything outside 4xx. */
        object Retry : Verdict()

        /** Credentials/endpoint are definitively gone. [reason] is a user-facing cause. */
        data class Permanent(val reason: String) : Verdict()
    }

    /**
     * Classify an HTTP status. A null status means the connection itself failed → always
     * [Verdict.Retry]; 2xx, 408/425/429 and 5xx retry too. 401/403 (credentials rejected),
     * 404/410 (subscription gone) and any other 4xx are [Verdict.Permanent].
     */
    fun classify(httpCode: Int?): Verdict = when {
        httpCode == null -> Verdict.Retry
        httpCode in 200..299 -> Verdict.Retry
        httpCode == 401 || httpCode == 403 -> Verdict.Permanent("the relay rejected this device's credentials")
        httpCode == 404 || httpCode == 410 -> Verdict.Permanent("this subscription no longer exists at the relay")
        httpCode == 408 || httpCode == 425 || httpCode == 429 -> Verdict.Retry
        httpCode in 500..599 -> Verdict.Retry
        httpCode in 400..499 -> Verdict.Permanent("the relay refused the stream request (HTTP $httpCode)")
        else -> Verdict.Retry // 1xx/3xx oddities: treat as transient, never stop on them
    }

    /** A permanent verdict means the source has to be re-enrolled. */
    fun needsReenroll(verdict: Verdict): Boolean = verdict is Verdict.Permanent

    /**
     * Reconnect delay for [attempt] (1-based): 1s doubling to a 60s cap, jittered between half
     * the ceiling and the ceiling. [attempt] is clamped before shifting so huge values cap at
     * 60s instead of overflowing.
     */
    fun backoffMs(attempt: Int, random: Random = Random.Default): Long {
        val shift = (attempt.coerceIn(1, 16) - 1) // 1→0, 2→1, … 16→15 (never overflows Long)
        val ceiling = (BASE_BACKOFF_MS shl shift).coerceAtMost(MAX_BACKOFF_MS)
        val floor = ceiling / 2
        if (ceiling <= floor) return ceiling
        return random.nextLong(floor, ceiling + 1)
    }

    /** Endpoint comparison ignoring a trailing slash; a null or blank endpoint matches nothing. */
    fun sameEndpoint(current: String?, next: String?): Boolean {
        if (current.isNullOrBlank() || next.isNullOrBlank()) return false
        return current.trimEnd('/') == next.trimEnd('/')
    }
}
