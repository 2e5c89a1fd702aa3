package com.mivora.app.ui

import android.content.Context
import androidx.compose.runtime.State
import com.mivora.app.push.PushCenter
import com.mivora.app.push.PushStreamService

internal fun syncPushStreams(context: Context, pushEnabled: State<Boolean>) {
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
