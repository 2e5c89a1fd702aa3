package com.mivora.app.listen

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.mivora.app.data.Connection
import com.mivora.app.data.ConnectionStore
import com.mivora.app.data.CredentialStore
import java.io.File

/**
 * Executes a listen download under WorkManager.
 *
 * Order of operations inside doWork: re-resolve item → download via engine →
 * commit the file path → return. The library row is not mutated before the
 * bytes exist on disk; `markDownloaded` is the commit point.
 */
class ListenDownloadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A missing id cannot succeed on retry, so it fails outright.
        val id = inputData.getString(DownloadScheduler.KEY_ITEM_ID)
            ?: return Result.failure()
        val context = applicationContext
        val store = ListenStore(context)
        // Both stores must finish loading before the item or its record is read.
        store.awaitReady()
        val runtime = DownloadRuntime.forContext(
            context,
            mediaAuthFor(context),
            connectionSource(context)
        )
        val downloads = runtime.downloads
        downloads.awaitReady()
        val item = store.item(id)
        if (item == null) {
            // The item is gone: drop any partial bytes and retire the
            // download record.
            downloads.markCancelled(id)
            // Cancel is recorded before partial bytes are dropped and the record forgotten; the
            // flush persists this before the worker ends.
            RangeTransfer.discardPartial(runtime.engine.fileForId(id))
            downloads.forget(id)
            downloads.flushBlocking()
            return Result.success()
        }
        // A row marked downloaded whose file has vanished falls through and downloads again.
        if (item.downloaded && item.localPath != null && File(item.localPath).exists()) {
            // Settle a re-queued record, or it would stay active forever.
            downloads.markComplete(id, File(item.localPath).length(), null, item.etag)
            downloads.flushBlocking()
            return Result.success()
        }
        val cancelled = {
            downloads.record(id)?.status == DownloadStatus.CANCELLED
        }
        // A stop is split on whether the record says CANCELLED, so a user cancel is told apart
        // from a system stop.
        val outcome = runtime.engine.run(
            item,
            { isStopped && !cancelled() },
            { isStopped && cancelled() }
        )
        runtime.downloads.flushBlocking()
        return when (outcome) {
            is DownloadOutcome.Complete -> {
                // Only a Complete outcome touches the library row, and the flush persists it
                // before success is reported.
                store.markDownloaded(id, outcome.path, outcome.etag)
                store.flushBlocking()
                Result.success()
            }
            is DownloadOutcome.Cancelled -> Result.success()
            is DownloadOutcome.Failed -> Result.failure()
            is DownloadOutcome.Retry -> when (
                DownloadPolicy.step(
                    outcome.paused,
                    downloads.record(id)?.failures ?: (runAttemptCount + 1)
                )
            ) {
                DownloadStep.RETRY -> Result.retry()
                DownloadStep.GIVE_UP -> {
                    // Retryable failures keep the record queued; giving up makes it final.
                    downloads.markFailed(id, outcome.error)
                    downloads.flushBlocking()
                    Result.failure()
                }
            }
        }
    }

    // Reads the connections on every call rather than taking a one-time snapshot.
    private fun connectionSource(context: Context): () -> List<Connection> {
        val connections = ConnectionStore(context)
        return { connections.load().connections }
    }

    private fun mediaAuthFor(context: Context): MediaAuth {
        val connections = ConnectionStore(context)
        val credentials = CredentialStore(context)
        return MediaAuth(
            { connections.load().connections },
            { id: String -> credentials.read(id) }
        )
    }
}
