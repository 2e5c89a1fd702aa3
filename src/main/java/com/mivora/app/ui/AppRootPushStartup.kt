/*
 * Suspends until PushCenter is ready, and only then starts its streams.
 */
package com.mivora.app.ui

import android.content.Context
import com.mivora.app.push.PushCenter

internal suspend fun startPushStreams(context: Context) {
    PushCenter.awaitReady(context)
    PushCenter.startStreams(context)
}
