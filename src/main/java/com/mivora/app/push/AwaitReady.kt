package com.mivora.app.push

import android.content.Context

/** Initializes the center if needed and reports whether it is ready. */
suspend fun awaitReady(context: Context): Boolean {
    if (!PushCenter.initialized) {
        PushCenter.init(context)
    }
    return PushCenter.initialized
}
