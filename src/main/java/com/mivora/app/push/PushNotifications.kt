/*
 * Creates the app's two notification channels, builds the quiet ongoing notification for the push
 * connection, and posts alerts that reopen MainActivity with routing extras. notify calls
 * ensureChannels itself, so an alert can be posted without any earlier setup call. Alert grouping
 * comes from PushRouting.groupKey, the same source the companion's groupKey uses. The companion
 * holds static helpers: the Android 13 POST_NOTIFICATIONS check, a shared-preferences flag that
 * records the permission prompt was shown, and settings shortcuts that fall back to a broader page
 * when a narrower one cannot be opened.
 */
package com.mivora.app.push

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.mivora.app.MainActivity

/** Owns the Android channels and every user-visible push notification. */
class PushNotifications(private val context: Context) {

    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Runs on every notify; re-creating a channel whose ID already exists keeps the importance the
     * user chose, so repeated calls do not undo their changes.
     */
    fun ensureChannels() {
        manager.createNotificationChannel(
            NotificationChannel(ALERTS, "Agent alerts", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "When an agent finishes, needs input, or a run changes."
            },
        )
        // IMPORTANCE_MIN keeps the connection notification silent and low in the shade.
        manager.createNotificationChannel(
            NotificationChannel(SERVICE, "Push connection", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Keeps the notification stream open while push is enabled."
            },
        )
    }

    /**
     * setOngoing stops the user from swiping this away while the stream is open.
     */
    fun serviceNotification(text: String): Notification = NotificationCompat.Builder(context, SERVICE)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle("Agent notifications")
        .setContentText(text)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .build()

    /**
     * Both the app-wide switch and the alerts channel must be on; the service channel is not
     * checked.
     */
    fun allowed(): Boolean = manager.areNotificationsEnabled() && alertsChannelEnabled()

    fun alertsChannelEnabled(): Boolean {
        // A missing channel counts as enabled, because the next notify creates it at default
        // importance.
        val channel = manager.getNotificationChannel(ALERTS) ?: return true
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Returns the id it was given, so the caller can pass it to cancel later.
     */
    fun notify(payload: PushPayload, deepLink: String?, routeKey: String, notificationId: Int): Int {
        ensureChannels()
        val intent = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top gets this intent
            // through onNewIntent instead of a new instance being created.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_ROUTE, routeKey)
            deepLink?.let { putExtra(EXTRA_DEEP_LINK, it) }
            payload.sessionId?.let { putExtra(EXTRA_SESSION, it) }
            payload.eventId?.let { putExtra(EXTRA_EVENT, it) }
        }
        // Using notificationId as the request code gives each notification its own PendingIntent;
        // with a shared code, FLAG_UPDATE_CURRENT would overwrite the extras of earlier
        // notifications.
        val pending = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A blank title falls back to "Agent", BigTextStyle shows the full body when expanded,
        // PRIVATE hides the content on the lock screen, and auto-cancel dismisses it on tap.
        val notification = NotificationCompat.Builder(context, ALERTS)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(payload.title.ifBlank { "Agent" })
            .setContentText(payload.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(payload.body))
            .setGroup(PushRouting.groupKey(routeKey, payload.sessionId))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        manager.notify(notificationId, notification)
        return notificationId
    }

    fun cancel(id: Int) = manager.cancel(id)

    companion object {
        const val SERVICE = "push_service"
        const val ALERTS = "push_alerts"
        const val SERVICE_NOTIFICATION_ID = 4101
        const val EXTRA_ROUTE = "push.route"
        const val EXTRA_DEEP_LINK = "push.deep_link"
        const val EXTRA_SESSION = "push.session"
        const val EXTRA_EVENT = "push.event"

        // Delegates so callers outside this class compute the same group key that notify sets.
        fun groupKey(routeKey: String, sessionId: String?): String =
            PushRouting.groupKey(routeKey, sessionId)

        /**
         * Runtime POST_NOTIFICATIONS gate. Before Android 13 the permission
         * does not exist and receipt is governed only by the app setting,
         * which [PushNotifications.allowed] checks separately.
         */
        fun permissionGranted(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

        private const val PREFS = "mivora_settings"
        private const val PROMPT_ASKED = "notification_prompt_asked"

        /** Record that the permission request was shown. */
        fun markPromptRequested(context: Context) {
            context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
                .edit().putBoolean(PROMPT_ASKED, true).apply()
        }

        /**
         * True while the permission can still be requested: either we have
         * never asked, or Android still reports that a rationale should be
         * shown for the hosting activity. Below API 33 the permission does
         * not exist, so it is never requestable.
         */
        fun canAskAgain(context: Context): Boolean {
            // Below API 33 this returns false even though permissionGranted returns true there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
            val asked = context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
                .getBoolean(PROMPT_ASKED, false)
            // If the prompt has never been recorded, the first request may go ahead.
            if (!asked) return true
            // Walks the ContextWrapper chain through baseContext to find an Activity; with none,
            // such as an application context, it gives up and returns false.
            val activity = generateSequence(context) { (it as? android.content.ContextWrapper)?.baseContext }
                .filterIsInstance<Activity>().firstOrNull() ?: return false
            return androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        }

        /**
         * Open the app's notification settings page so the person can switch
         * notifications on.
         */
        fun openAppNotificationSettings(context: Context) {
            // Only the fallback page uses this package URI.
            val uri = Uri.fromParts("package", context.packageName, null)
            val appNotifications = android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            // If the notification settings page cannot be started, the app details page is tried;
            // if that fails too, the error is dropped silently.
            runCatching { context.startActivity(appNotifications) }.onFailure {
                // Fall back to the app details page.
                runCatching {
                    context.startActivity(
                        android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(uri)
                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }

        /** Open the per-channel settings page for alerts. */
        fun openAlertsChannelSettings(context: Context) {
            val intent = android.content.Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, ALERTS)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            // If the channel page fails, it falls back to the app notification page, which has its
            // own fallback to app details.
            runCatching { context.startActivity(intent) }.onFailure {
                runCatching { openAppNotificationSettings(context) }
            }
        }
    }
}
