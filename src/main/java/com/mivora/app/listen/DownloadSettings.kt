/*
 * Keeps an in-memory `allowMetered` flow that starts as true until `load` copies in the stored
 * value on the IO dispatcher. `read` skips the flow and reads SharedPreferences directly,
 * defaulting to true.
 */
package com.mivora.app.listen

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The metered-network preference, stored in SharedPreferences with a
 * process-wide in-memory mirror mutated only from here.
 */
object DownloadSettings {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val allowMetered = MutableStateFlow(true)

    suspend fun load(context: Context) {
        withContext(Dispatchers.IO) { allowMetered.value = read(context).allowMetered }
    }

    fun read(context: Context): DownloadPreferences = DownloadPreferences(
        context.getSharedPreferences("download-settings", Context.MODE_PRIVATE)
            .getBoolean("allow_metered", true),
    )

    fun set(context: Context, allow: Boolean) {
        allowMetered.value = allow
        // The flow changes at once, but the write happens later. A `read` right after `set` can
        // still return the old value. Because of the SupervisorJob, a failed write does not cancel
        // later ones.
        scope.launch {
            context.getSharedPreferences("download-settings", Context.MODE_PRIVATE)
                .edit().putBoolean("allow_metered", allow).commit()
        }
    }
}
