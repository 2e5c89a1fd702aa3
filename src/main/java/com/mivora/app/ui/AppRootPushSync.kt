package com.mivora.app.ui

import android.content.Context
import androidx.compose.runtime.State
import com.mivora.app.push.PushCenter
import com.mivora.app.push.PushStreamService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Off the main thread: init reads files and retiring a route calls the relay.
internal suspend fun syncPushStreams(context: Context, pushEnabled: State<Boolean>) = withContext(Dispatchers.IO) {
    // Initialises PushCenter in both branches, before streams are started or disabled.
    PushCenter.ensureInit(context)
    if (pushEnabled.value) {
        PushCenter.startStreams(context)
    } else {
        // Stops the stream service before PushCenter itself is disabled.
        PushStreamService.stop(context)
        PushCenter.disable()
    }
}
