/*
 * Schedules one-time ListenDownloadWorker jobs that carry the item id as input data, each named
 * uniquely per item and all sharing one tag. Every job waits until storage is not low and the
 * network is connected, or unmetered when the constraints ask for it, and retries with exponential
 * backoff starting at DownloadPolicy.MIN_BACKOFF_SECONDS.
 */
package com.mivora.app.listen

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Download scheduler backed by WorkManager: one unique job per item, kept if
 * already enqueued; an unmetered requirement becomes NetworkType.UNMETERED.
 */
class WorkManagerDownloadScheduler(context: Context) : DownloadScheduler {
    private val appContext = context.applicationContext
    /**
     * Lazy, so the WorkManager instance is fetched only on first use.
     */
    private val workManager by lazy { WorkManager.getInstance(appContext) }

    override fun enqueue(itemId: String, constraints: DownloadConstraints) {
        val work = OneTimeWorkRequestBuilder<ListenDownloadWorker>()
            .setInputData(workDataOf(DownloadScheduler.KEY_ITEM_ID to itemId))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(
                        if (constraints.unmetered) NetworkType.UNMETERED else NetworkType.CONNECTED
                    )
                    .setRequiresStorageNotLow(true)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, DownloadPolicy.MIN_BACKOFF_SECONDS, TimeUnit.SECONDS)
            .addTag(DownloadScheduler.TAG)
            .build()
        // With KEEP, enqueuing an item whose work is still pending or running is ignored, along
        // with any new constraints.
        workManager.enqueueUniqueWork(
            DownloadScheduler.uniqueName(itemId),
            ExistingWorkPolicy.KEEP,
            work,
        )
    }

    override fun cancel(itemId: String) {
        workManager.cancelUniqueWork(DownloadScheduler.uniqueName(itemId))
    }

    override fun cancelAll() {
        // Cancels by the shared tag, so it reaches every job carrying it regardless of item.
        workManager.cancelAllWorkByTag(DownloadScheduler.TAG)
    }
}
