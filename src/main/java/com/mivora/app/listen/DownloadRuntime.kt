/*
 * Builds and holds one set of download parts: the directory, record store, ledger, engine,
 * scheduler and preferences source. `forContext` derives all of them from a single root folder,
 * and the engine shares the same store, ledger and auth as the rest. Transfers use the
 * process-wide OkHttpClient that `client()` creates. `coordinator` passes these parts, plus a
 * caller-owned scope, to a new `DownloadCoordinator`.
 */
package com.mivora.app.listen

import android.content.Context
import com.mivora.app.data.Connection
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/**
 * The process-wide download service: one instance owning the store, the
 * engine, the persisted ledger and the scheduler.
 */
class DownloadRuntime(
    val dir: File,
    val downloads: DownloadStore,
    val ledger: DownloadLedger,
    val engine: DownloadEngine,
    val scheduler: DownloadScheduler,
    val preferences: () -> DownloadPreferences,
) {
    /**
     * The coordinator the Listen store drives. The caller owns the scope.
     */
    fun coordinator(store: ListenStore, scope: CoroutineScope): DownloadCoordinator =
        DownloadCoordinator(store, downloads, engine, scheduler, preferences, scope)

    companion object {
        // One redirect-following client for the whole process, built lazily.
        private val sharedClient = AtomicReference<OkHttpClient?>(null)

        // The lock-free read serves every call after the first. Re-reading inside the lock makes
        // racing first callers share the one client that is built.
        fun client(): OkHttpClient =
            sharedClient.get() ?: synchronized(sharedClient) {
                sharedClient.get() ?: OkHttpClient.Builder()
                    .followRedirects(true)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build().also { sharedClient.set(it) }
            }

        fun forContext(
            context: Context,
            mediaAuth: MediaAuth?,
            connections: () -> List<Connection> = { emptyList() },
            preferences: () -> DownloadPreferences = {
                DownloadSettings.read(context)
            },
            filesDir: File? = null,
        ): DownloadRuntime {
            val appContext = context.applicationContext
            // A non-null `filesDir` replaces the app's files folder as the root for both the
            // download folder and the ledger file.
            val root = filesDir ?: appContext.filesDir
            val dir = File(root, "listen-downloads")
            val downloads = DownloadStore.open(dir)
            val ledger = DownloadLedger(File(root, "listen-network.json"))
            val auth = DownloadAuth(mediaAuth, connections)
            // The transfer gets a lookup that returns null for every string. It also gets a
            // redirect guard that hands each origin to `auth`. `freeBytes` turns a zero
            // `usableSpace` into null.
            val engine = DownloadEngine(
                transfer = RangeTransfer(
                    client(),
                    { _: String -> null },
                    { origin: String -> auth.redirectGuard(origin) },
                ),
                dir = dir,
                downloads = downloads,
                ledger = ledger,
                auth = auth,
                preferences = preferences,
                freeBytes = { dir.usableSpace.takeIf { it > 0 } },
            )
            // The WorkManager scheduler is built from the application context, not the context
            // that was passed in.
            return DownloadRuntime(
                dir, downloads, ledger, engine,
                WorkManagerDownloadScheduler(appContext), preferences,
            )
        }
    }
}
