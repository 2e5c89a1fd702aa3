package com.mivora.app.push

import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native adapter for the WebView `push` bridge.
 *
 * Every `push.*` method is routed to exactly one branch here, and unknown
 * methods throw instead of returning something plausible.
 *
 * `subscribe` and `requestPermission` block on coroutines, so this must not
 * be called from the main thread.
 */
class PushHandler(
    /** Route key this handler enrolls and looks up subscriptions under. */
    private val routeKey: String = "source",
    /** Origin the WebView was loaded from; used when `source` is absent. */
    private val origin: String = "",
    /** Configured path prefix of this document. */
    private val mountPrefix: String = "/",
    /** Whether the WebView's announced capabilities allow notifications for a scope. */
    private val capability: (String) -> Boolean = { false },
    /**
     * Mirror a read report (source, session id, store instance id, attention
     * sequence) into the read state.
     */
    private val markRead: (String, String, String, Long) -> Unit = { _, _, _, _ -> },
) {
    /**
     * Handle `push.<method>`. Returns the JSON text to deliver as the
     * result, or throws to surface a rejection. `argumentsJson` is the single
     * JSON-text argument the wrapper sends; blank or invalid text counts as `{}`.
     */
    fun handle(method: String, argumentsJson: String): String {
        // Text that is not a JSON object becomes an empty object, so every lookup below returns
        // its default: "" for strings, false for booleans and 0 for longs.
        val args = runCatching { JSONObject(argumentsJson.ifBlank { "{}" }) }.getOrDefault(JSONObject())
        val scope = args.optString("scope")
        return when (method) {
            // Needs both the OS grant and either the page's capability or an
            // enabled route for this handler.
            "permission" -> jsonBoolean(isPermitted(scope))
            // Opens the system prompt only for a page that passes the same
            // capability/route gate.
            "requestPermission" -> jsonBoolean(requestPermissionIfConsented(scope))
            "notificationCapabilities" -> JSONObject()
                .put("version", 2)
                .put("window_id", PushCenter.windowId())
                .put("document_id", PushCenter.documentId())
                .toString()
            "notificationPendingCleanup" -> JSONArray().toString()
            "notificationCleanupAcknowledged" -> "true"
            "subscribe" -> {
                val key = args.optString("applicationServerKey")
                // A missing or blank relay is passed to enrollment as null, never as an empty
                // string.
                val relay = args.optString("relay").ifBlank { null }
                // Blocks the calling thread until enrollment finishes, which is why this handler
                // must stay off the main thread.
                // Start the stream only once enrollment produced an endpoint.
                val endpoint = runBlocking { PushCenter.enroll(routeKey, key, relay) } ?: throw IllegalStateException(
                    PushCenter.state.value.lastError ?: "enrollment failed",
                )
                // The stream is started under the same route key that was just enrolled.
                PushStreamService.start(PushCenter.context(), endpoint, routeKey)
                // Answers with the subscription as stored after enrollment, or the text "null".
                subscriptionOrNull()
            }
            "unsubscribe" -> {
                PushCenter.forgetRoute(routeKey)
                "true"
            }
            "getSubscription" -> subscriptionOrNull()
            "disable" -> {
                PushCenter.disableAndForget(routeKey)
                "true"
            }
            "notificationPresence" -> {
                PushCenter.recordPresence(
                    routeKey,
                    args.optString("source").ifBlank { origin },
                    args.optString("session_id"),
                    args.optString("document_id"),
                    args.optBoolean("active", false),
                    args.optString("expires_at"),
                )
                "true"
            }
            "notificationEnrollment" -> "true"
            "notificationRead" -> {
                markRead(
                    args.optString("source").ifBlank { origin },
                    args.optString("session_id"),
                    args.optString("store_instance_id"),
                    args.optLong("attention_seq", 0L),
                )
                "true"
            }
            else -> throw IllegalArgumentException("unknown push method: $method")
        }
    }

    /** The OS grants it AND the page is capable or the route is enabled. */
    private fun isPermitted(scope: String): Boolean =
        PushCenter.permissionGranted() &&
            (capability(scope) || PushCenter.enabledForRoute(routeKey))

    /**
     * Ask the OS, but only for a page that is capable or whose route is
     * enabled. Answers whether the permission is granted; a failed request
     * counts as not granted.
     */
    private fun requestPermissionIfConsented(scope: String): Boolean {
        val permitted = capability(scope) || PushCenter.enabledForRoute(routeKey)
        if (!permitted) return false
        // An existing grant returns true without opening the system prompt.
        if (PushCenter.permissionGranted()) return true
        // Any exception from the blocking request is turned into false instead of a rejection.
        return runCatching { runBlocking { PushCenter.requestNotificationsPermission() } }.getOrDefault(false)
    }

    /** `null` when unregistered: the wrapper maps that to "no subscription". */
    private fun subscriptionOrNull(): String =
        PushCenter.subscription(routeKey)?.toString() ?: "null"

    // Returns JSON literals rather than Kotlin's Boolean.toString, so the wrapper can parse the
    // result directly.
    private fun jsonBoolean(value: Boolean): String = if (value) "true" else "false"
}
