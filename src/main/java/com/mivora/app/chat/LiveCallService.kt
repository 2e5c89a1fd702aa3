/*
 * Runs a microphone-type foreground service whose job is to show an ongoing call notification
 * while a chat captures audio. Callers use the companion's start and stop, and start passes the
 * notification title as an extra. The notification's Hang-up action sends an intent back to this
 * same service, which ends the call through LiveHangUp, removes the notification and stops itself.
 */
package com.mivora.app.chat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service kept while the chat page captures the microphone, so a live call goes on
 * in the background. Its ongoing notification's Hang-up ends the call through [LiveHangUp].
 */
class LiveCallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Both branches return START_NOT_STICKY, so the system does not recreate the service after
     * killing its process.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_HANG_UP) {
            LiveHangUp.hangUp()
            // STOP_FOREGROUND_REMOVE takes the ongoing notification down together with the
            // foreground state.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Live call"
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(title), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } catch (e: RuntimeException) {
            // Android refuses a microphone service without the permission or while in the background.
            Log.w("", "live call service refused: ${e.message}")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun notification(title: String): android.app.Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists only updates its name and description, so doing
        // this on every start leaves an existing channel in place.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Live calls", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shown while a chat uses the microphone."
            },
        )
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notifications;
        // FLAG_IMMUTABLE keeps whoever fires the action from changing the intent.
        val hangUp = PendingIntent.getService(
            this, 0,
            Intent(this, LiveCallService::class.java).setAction(ACTION_HANG_UP),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Null when the package has no launch activity; the notification then has no tap action.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(title)
            .setContentText("The chat is using the microphone.")
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(open)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Hang up", hangUp)
            .build()
    }

    companion object {
        private const val CHANNEL = "live_call"
        private const val NOTIFICATION_ID = 4201
        private const val EXTRA_TITLE = "live_call.title"
        private const val ACTION_HANG_UP = "com.mivora.app.chat.HANG_UP"

        fun start(context: Context, title: String) {
            val intent = Intent(context, LiveCallService::class.java).putExtra(EXTRA_TITLE, title)
            // startForegroundService can throw when the app may not start a foreground service at
            // that moment; the failure is only logged, and the caller carries on without the
            // service.
            runCatching { ContextCompat.startForegroundService(context, intent) }
                .onFailure { Log.w("", "live call service not started: ${it.message}") }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LiveCallService::class.java))
        }
    }
}
