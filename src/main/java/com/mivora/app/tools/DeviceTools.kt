package com.mivora.app.tools

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * The on-device tool implementations executed when the model calls a client
 * tool (`ping`, `device_info`).
 *
 * A single synchronous entry point — [handle] — runs the named tool with its
 * raw JSON arguments and returns the JSON result as a string.
 *
 * | Tool          | Returns                                                        |
 * |---------------|----------------------------------------------------------------|
 * | `ping`        | a fixed pong string carrying the device clock                  |
 * | `device_info` | model, Android version, app version, foreground state, battery |
 *
 * All reads are live (no caching): battery level/state and power-save are
 * sampled at call time.
 *
 * The device clock is injected (`now`) and the foreground indicator is passed
 * in as a lambda.
 */
class DeviceTools(
    private val context: Context,
    private val appVersion: String,
    /** Is the UI currently visible? Disambiguates the app-state reading. */
    private val foreground: () -> Boolean,
    /** Wall-clock source, injectable for deterministic tests. */
    private val now: () -> Long = System::currentTimeMillis,
) {

    /**
     * Run [name] with its JSON-encoded [argumentsJson] and return the result
     * as a JSON string. Unparseable arguments are treated as an empty object.
     * Throws on an unknown tool or a non-string `message` for `ping`.
     */
    fun handle(name: String, argumentsJson: String): String {
        // Blank arguments, malformed arguments and non-object JSON all become an empty object, so
        // `ping` answers with the plain pong instead of failing.
        val args = runCatching {
            if (argumentsJson.isBlank()) JSONObject() else JSONObject(argumentsJson)
        }.getOrDefault(JSONObject())

        return when (name) {
            "ping" -> ping(args).toString()
            "device_info" -> deviceInfo().toString()
            else -> throw IllegalArgumentException("Unknown tool: $name")
        }
    }

    private fun ping(args: JSONObject): JSONObject {
        // An optional string `message` is echoed back; a missing or null
        // message falls through to the plain pong, any other type is rejected.
        val raw = args.opt("message")
        if (raw != null && raw != JSONObject.NULL && raw !is String) {
            throw IllegalArgumentException("message must be a string")
        }
        val text = StringBuilder("pong from term-llm Android app at " + iso8601(now()))
        val message = raw as? String
        // An empty message adds no echo line, the same as a missing one.
        if (!message.isNullOrEmpty()) text.append("\necho: ").append(message)
        return JSONObject().put("text", text.toString())
    }

    private fun deviceInfo(): JSONObject {
        // A blank manufacturer is dropped so the joined string has no leading space. For example,
        // "" and "M1" give "M1".
        val manufacturer = Build.MANUFACTURER?.takeIf { it.isNotBlank() }
        val model = listOfNotNull(manufacturer, Build.MODEL).joinToString(" ")
        // battery_percent is left out entirely, not set to null, when no level in 0..100 is
        // reported.
        return JSONObject()
            .put("model", model)
            .put("system", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("app_version", appVersion)
            .put("battery_state", batteryState())
            .put("low_power_mode", isPowerSaveMode())
            .put("app_state", if (foreground()) "active" else "background")
            .apply { batteryPercent()?.let { put("battery_percent", it) } }
    }

    /** Battery level 0..100, or null when the device does not report one. */
    private fun batteryPercent(): Int? {
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            ?: return null
        val level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Any value outside 0..100 is treated as not reported.
        return level.takeIf { it in 0..100 }
    }

    /** Reads the sticky battery broadcast; no receiver registration required. */
    private fun batteryState(): String {
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // A missing broadcast or a missing status extra becomes -1, which is reported as
        // "unknown".
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        return when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
            BatteryManager.BATTERY_STATUS_FULL -> "full"
            BatteryManager.BATTERY_STATUS_DISCHARGING,
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "unplugged"
            else -> "unknown"
        }
    }

    private fun isPowerSaveMode(): Boolean {
        // Without a power service, power-save mode reads as off.
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return false
        return power.isPowerSaveMode
    }

    companion object {
        /**
         * Best-effort check of whether this app's UI is in the foreground,
         * derived from [ActivityManager.getRunningAppProcesses];
         * `IMPORTANCE_FOREGROUND` or more important counts as foreground.
         * Returns `true` when it cannot be determined.
         */
        fun isForeground(context: Context): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return true
            val processes = am.runningAppProcesses ?: return true
            // This matches on a process name equal to the package name, so only the app's main
            // process counts.
            val mine = processes.firstOrNull { it.processName == context.packageName }
                ?: return true
            // Lower importance values mean more important, so <= covers foreground and anything
            // ranked above it.
            return mine.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }

        /**
         * A new formatter is built on each call because SimpleDateFormat is not thread-safe.
         * Output is UTC to the second; for example, 0 gives 1970-01-01T00:00:00Z.
         */
        fun iso8601(epochMillis: Long): String = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US,
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(epochMillis))
    }
}
