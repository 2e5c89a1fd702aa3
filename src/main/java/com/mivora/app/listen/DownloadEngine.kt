package com.mivora.app.listen

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Business logic for one download: resume an existing partial from its persisted validator, recover the cases
 * where that partial is unusable, preserve a complete file, and move the selected item through its durable
 * queued/running/progress/paused/cancelled/complete/failed states.
 */
class DownloadEngine(
  private val transfer: RangeTransfer,
  private val dir: File,
  private val downloads: DownloadStore,
  private val ledger: DownloadLedger,
  /** The download-side credential. Null means no auth is supplied. */
  private val auth: DownloadAuth? = null,
  private val preferences: () -> DownloadPreferences = { DownloadPreferences() },
  private val freeBytes: () -> Long? = { null },
  private val now: () -> Long = { System.currentTimeMillis() },
  /**
   * The time budget for ONE attempt. Past it the transfer PAUSES with its bytes and ETag intact instead of
   * being judged a failure. Zero or less disables the budget.
   */
  private val budgetMillis: Long = DownloadPolicy.ATTEMPT_BUDGET_MILLIS,
) {
  fun fileFor(item: ListenItem): File = fileForId(item.id)

  fun fileForId(itemId: String): File = File(dir, DownloadPolicy.fileNameFor(itemId))

  private companion object {
    const val TOO_LARGE = "file too large"

    /** Minimum spacing between `Progress` writes (the final 100% write is never throttled). */
    const val PROGRESS_INTERVAL_MS = 250L
  }

  suspend fun run(
    item: ListenItem,
    shouldPause: () -> Boolean = { false },
    isCancelled: () -> Boolean = { false },
  ): DownloadOutcome = withContext(Dispatchers.IO) {
    // Wait for the store to be ready before any of the writes below.
    downloads.awaitReady()
    attempt(item, isCancelled, shouldPause)
  }

  private fun attempt(
    item: ListenItem,
    isCancelled: () -> Boolean,
    shouldPause: () -> Boolean,
  ): DownloadOutcome {
    val target = fileFor(item)
    val activePreferences = preferences()
    val attemptStarted = now()
    dir.mkdirs()

    // A row is created only when none exists; `before` is read back afterwards so it is set in
    // both cases.
    if (downloads.record(item.id) == null) downloads.markQueued(item, now())
    val before = downloads.record(item.id)
    // A file already on disk that passes the completeness check is reported complete with no
    // network request. This runs before the cancel check, so a finished file wins over a
    // cancellation.
    if (
      target.exists() &&
      target.length() > 0 &&
      DownloadPolicy.canMarkComplete(target.length(), before?.totalBytes)
    ) {
      val etag = before?.etag ?: item.etag
      downloads.markComplete(item.id, target.length(), before?.totalBytes, etag, now())
      return DownloadOutcome.Complete(
        bytes = target.length(),
        totalBytes = before?.totalBytes,
        etag = etag,
        path = target.absolutePath,
      )
    }
    if (isCancelled()) {
      downloads.markCancelled(item.id, now())
      return DownloadOutcome.Cancelled(target.length(), before?.totalBytes, before?.etag)
    }
    if (!DownloadPolicy.hasSpace(freeBytes(), before?.totalBytes, activePreferences.reserveBytes)) {
      val shortfall = DownloadPolicy.missingSpace(freeBytes(), before?.totalBytes, activePreferences.reserveBytes)
      val message = "Not enough free space" + if (shortfall == null) "" else " (need $shortfall more bytes)"
      downloads.markRetrying(item.id, message, now())
      return DownloadOutcome.Retry(target.length(), before?.totalBytes, before?.etag, message)
    }

    downloads.markRunning(item.id, now())
    var lastProgressAt = 0L
    val onProgress: (Long, Long?) -> Unit = { bytes, total ->
      val at = now()
      // Throttle progress writes, but a known-complete byte count always reaches the store so the row lands
      // on exactly 100%.
      if ((at - lastProgressAt >= PROGRESS_INTERVAL_MS) || (total != null && bytes >= total)) {
        lastProgressAt = at
        downloads.markProgress(item.id, bytes, total, at)
      }
    }
    // Two independent reasons to pause: the caller asking for it (`shouldPause`) and this attempt
    // exhausting its time budget.
    val shouldPauseNow: () -> Boolean = { shouldPause() || (budgetMillis > 0 && now() - attemptStarted >= budgetMillis) }

    var attemptStartBytes = if (target.exists()) target.length() else 0L
    var result = fetch(item, target, before, isCancelled, shouldPauseNow, onProgress, activePreferences.maxBytes)
    // Counts only bytes written by this attempt: a 300-byte partial that ends at 1000 bytes adds
    // 700. The floor at zero covers a file that shrank.
    var freshBytes = (result.bytes - attemptStartBytes).coerceAtLeast(0L)
    // A restart is honoured only when nothing else ended the attempt. The partial is discarded,
    // the row reset to zero and one more fetch made; a second restart result is not retried here.
    if (result.restart && !result.cancelled && !result.complete && !result.paused) {
      RangeTransfer.discardPartial(target)
      downloads.markProgress(item.id, 0L, result.totalBytes, now())
      attemptStartBytes = if (target.exists()) target.length() else 0L
      // Re-read after the reset so the second fetch sees the stored row, falling back to `before`
      // if the row is gone.
      val restartRecord = downloads.record(item.id) ?: before
      result = fetch(item, target, restartRecord, isCancelled, shouldPauseNow, onProgress, activePreferences.maxBytes)
      freshBytes += (result.bytes - attemptStartBytes).coerceAtLeast(0L)
    }
    // Every attempt that wrote new bytes counts as one download in the ledger, restart included.
    if (freshBytes > 0) ledger.record(freshBytes, transfers = 1, at = now())
    val after = downloads.record(item.id) ?: before
    val totalBytes = result.totalBytes ?: after?.totalBytes

    if (result.cancelled) {
      downloads.markProgress(item.id, result.bytes, totalBytes, now())
      downloads.markCancelled(item.id, now())
      return DownloadOutcome.Cancelled(result.bytes, totalBytes, result.etag)
    }
    if (result.paused) {
      // Neither a cancellation nor a failure: carry the bytes and validator to the next run.
      downloads.markProgress(item.id, result.bytes, totalBytes, now())
      downloads.markPaused(item.id, now())
      return DownloadOutcome.Retry(
        bytes = result.bytes,
        totalBytes = totalBytes,
        etag = result.etag,
        error = "Paused at the attempt time budget; resuming later",
        retryAfterSeconds = 0,
        paused = true,
      )
    }

    // Completion also requires the file on disk to hold exactly the reported byte count.
    if (result.complete && DownloadPolicy.canMarkComplete(result.bytes, totalBytes) && target.length() == result.bytes) {
      downloads.markComplete(item.id, result.bytes, totalBytes, result.etag, now())
      return DownloadOutcome.Complete(result.bytes, totalBytes, result.etag, target.absolutePath)
    }

    // Checked before retryability, so a credential rejection always fails with `unauthorized` set,
    // whatever its status code.
    if (result.unauthorized) {
      val error = result.error ?: "The source rejected the download credential"
      downloads.markFailed(item.id, error, now())
      return DownloadOutcome.Failed(result.bytes, totalBytes, result.etag, error, unauthorized = true)
    }
    if (!retryable(result)) {
      val error = result.error ?: "Download failed"
      downloads.markFailed(item.id, error, now())
      return DownloadOutcome.Failed(result.bytes, totalBytes, result.etag, error, unauthorized = false)
    }

    // Reached by every retryable failure, including a short body under 200 or 206.
    val error = result.error ?: "Transfer ended before the advertised length"
    downloads.markProgress(item.id, result.bytes, totalBytes, now())
    downloads.markRetrying(item.id, error, now())
    return DownloadOutcome.Retry(result.bytes, totalBytes, result.etag, error, result.retryAfterSeconds)
  }

  private fun fetch(
    item: ListenItem,
    target: File,
    before: DownloadRecord?,
    isCancelled: () -> Boolean,
    shouldPause: () -> Boolean,
    onProgress: (Long, Long?) -> Unit,
    maxBytes: Long,
  ): RangeTransfer.Result {
    val source = item.url
    // The item's own ETag takes precedence over the one stored on the record.
    val storedValidator = item.etag ?: before?.etag
    return transfer.fetch(
      source,
      target,
      storedValidator,
      isCancelled,
      shouldPause,
      auth?.provider(item.sourceId),
      onProgress,
      maxBytes,
    )
  }

  private fun retryable(result: RangeTransfer.Result): Boolean {
    // A size-limit failure is never retried, even when a restart was also requested.
    if (result.error?.startsWith(TOO_LARGE) == true) return false
    if (result.restart) return true
    val code = result.code ?: return true // no status code: a connect or I/O failure, retried
    return when {
      // A success status here means the body ended early, so the transfer resumes from its
      // partial.
      code == 200 || code == 206 -> true
      code in 500..599 -> true
      code == 408 || code == 429 || code == 416 -> true
      else -> false
    }
  }
}
