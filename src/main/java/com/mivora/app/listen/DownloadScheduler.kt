package com.mivora.app.listen

/**
 * Port for the durable-queue mechanism; production uses WorkManager.
 */
interface DownloadScheduler {
    fun enqueue(itemId: String, constraints: DownloadConstraints)
    fun cancel(itemId: String)
    fun cancelAll()

    companion object {
        /** Unique-work name for an item: one active job per item. */
        fun uniqueName(itemId: String): String = "listen-download:$itemId"

        // Key under which the item id is passed to a queued job.
        const val KEY_ITEM_ID = "listen-download-item"
        const val TAG = "listen-download"
    }
}
