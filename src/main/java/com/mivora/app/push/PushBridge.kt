package com.mivora.app.push

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Exposes `window.__mivoRaNativePush` to the page in a WebView and relays its
 * calls to a native handler over a web message listener that accepts messages
 * from a single origin only. Replies go back to the page through
 * `window.__mivoRaPushReply`.
 */
object PushBridge {

    const val JS_NAME = "mivoraNativePush"

    /** A handler call must answer within this window, or the page gets an error reply. */
    private const val HANDLER_TIMEOUT_MS = 30_000L

    private val workers = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "push-bridge").apply { isDaemon = true; priority = Thread.NORM_PRIORITY - 1 }
    }
    private val main = Handler(Looper.getMainLooper())

    /**
     * Install the bridge on [webView]. [origin] is registered as the only
     * allowed message source. [handler] runs off the UI thread and gets the
     * (method, JSON-arguments) of each call; the string it returns is
     * delivered back to the page as the call's result.
     */
    fun install(
        webView: WebView,
        origin: String,
        routeKey: String,
        mountPrefix: String? = null,
        handler: (method: String, arguments: String) -> String,
    ) {
        val allowedOrigin = origin.trimEnd('/')
        if (allowedOrigin.isBlank() || routeKey.isBlank()) return
        val mount = PushRouting.mountPrefix(mountPrefix)

        // Make sure the push runtime is up and the route is attached, off the
        // UI thread.
        workers.execute {
            runCatching {
                val appContext = webView.context.applicationContext
                PushCenter.ensureInit(appContext)
                PushCenter.attachRoute(routeKey, allowedOrigin, mount)
            }
        }

        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(
            webView,
            JS_NAME,
            setOf(allowedOrigin),
        ) { _, message, sourceOrigin, isMainFrame, reply ->
            // Only the main frame of the allowed origin may call the bridge.
            if (!isMainFrame || sourceOrigin.toString().trimEnd('/') != allowedOrigin) {
                reply.postMessage(errorJson("origin not allowed"))
                return@addWebMessageListener
            }
            val data = message.data ?: return@addWebMessageListener
            val request = runCatching { JSONObject(data) }.getOrNull()
            if (request == null) {
                reply.postMessage(errorJson("invalid request"))
                return@addWebMessageListener
            }
            val requestId = request.optString("id")
            val method = request.optString("method")
            val arguments = request.optString("arguments").ifBlank { "{}" }
            // Exactly one outcome per request: the timeout and the handler race
            // on this flag, and whoever loses must not reply again.
            val answered = AtomicBoolean(false)
            val timeout = Runnable {
                if (answered.compareAndSet(false, true)) {
                    deliver(webView, requestId, errorEnvelope(requestId, "the push bridge did not answer in time"))
                }
            }
            main.postDelayed(timeout, HANDLER_TIMEOUT_MS)
            workers.execute {
                val outcome = runCatching { handler(method, arguments) }
                if (!answered.compareAndSet(false, true)) return@execute
                main.removeCallbacks(timeout)
                val envelope = outcome.fold(
                    onSuccess = { resultEnvelope(requestId, it) },
                    onFailure = { errorEnvelope(requestId, it.message ?: "push bridge failure") },
                )
                main.post { deliver(webView, requestId, envelope) }
            }
        }

        // Run before the page's own scripts and provide the page-visible
        // bridge object. Without this feature only the message listener is
        // installed.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            runCatching {
                WebViewCompat.addDocumentStartJavaScript(webView, shim(allowedOrigin, mount), setOf(allowedOrigin))
            }
        }
    }

    /**
     * Detach the bridge on [webView]'s own thread: drop the page-visible
     * object with a best-effort script, and unregister the message listener.
     */
    fun uninstall(webView: WebView) {
        webView.post {
            runCatching {
                webView.evaluateJavascript(
                    "(function(){ try { delete window.__mivoRaNativePush } catch (e) {} })();",
                    null,
                )
            }
            runCatching {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    WebViewCompat.removeWebMessageListener(webView, JS_NAME)
                }
            }
        }
    }

    private fun resultEnvelope(id: String, result: String) =
        JSONObject().put("", id).put("result", result).toString()

    private fun errorEnvelope(id: String, message: String) =
        JSONObject().put("", id).put("__error", message).toString()

    private fun errorJson(message: String) = JSONObject().put("__error", message).toString()

    /** Hands a reply envelope to the page's pending call via `evaluateJavascript`. */
    private fun deliver(webView: WebView, id: String, payload: String) {
        val script = "window.__mivoRaPushReply && window.__mivoRaPushReply(${js(id)}, ${js(payload)});"
        runCatching { webView.evaluateJavascript(script, null) }
    }

    /**
     * The page-side script: for the top frame of [origin] under [mount] it
     * installs a frozen `window.__mivoRaNativePush` object, correlates calls
     * and replies by id, and announces readiness.
     */
    private fun shim(origin: String, mount: String): String = """
        (() => {
          'use strict';
          // Only the top frame of this exact origin and mount gets the bridge: a
          // framed page from the same origin is not the document the user trusts.
          if (window.top !== window) return;
          if (location.origin !== ${js(origin)}) return;
          const mount = ${js(mount)};
          if (mount !== '/') {
            const bare = mount.endsWith('/') ? mount.slice(0, -1) : mount;
            if (location.pathname !== bare && !location.pathname.startsWith(mount)) return;
          }
          if (!window.mivoraNativePush) return;
          const pending = new Map();
          let seq = 0;
          const call = (method, args) => new Promise((resolve, reject) => {
            const bridge = window.mivoraNativePush;
            if (!bridge) { reject(new Error('push bridge unavailable')); return; }
            const id = 'p' + (++seq);
            pending.set(id, { resolve, reject });
            bridge.postMessage(JSON.stringify({ id, method, arguments: JSON.stringify(args || {}) }));
          });
          window.__mivoRaPushReply = (id, payload) => {
            const entry = pending.get(id);
            if (!entry) return;
            pending.delete(id);
            let reply;
            try { reply = JSON.parse(payload); } catch (e) { entry.reject(new Error('bad reply')); return; }
            if (reply && reply.__error) { entry.reject(new Error(reply.__error)); return; }
            // Native answers are JSON text; hand the page the value it expects.
            const value = reply && reply.result;
            if (typeof value !== 'string') { entry.resolve(value); return; }
            try { entry.resolve(JSON.parse(value)); } catch (e) { entry.resolve(value); }
          };
          const emitChange = (state) => {
            try { window.dispatchEvent(new CustomEvent('mivora-native-push-change', { detail: state })); } catch (e) {}
          };
          const bridge = {
            version: 1,
            permission: (scope) => call('permission', { scope }),
            requestPermission: (scope) => call('requestPermission', { scope }),
            getSubscription: (scope) => call('getSubscription', { scope }),
            subscribe: (scope, applicationServerKey) => call('subscribe', { scope, applicationServerKey }),
            unsubscribe: (scope) => call('unsubscribe', { scope }),
            disable: (scope) => call('disable', { scope }),
            notificationCapabilities: () => call('notificationCapabilities', {}),
            notificationPresence: (payload) => call('notificationPresence', payload),
            notificationRead: (payload) => call('notificationRead', payload),
            notificationEnrollment: (payload) => call('notificationEnrollment', payload),
            notificationPendingCleanup: (payload) => call('notificationPendingCleanup', payload),
            notificationCleanupAcknowledged: (payload) => call('notificationCleanupAcknowledged', payload),
          };
          Object.defineProperty(window, '__mivoRaNativePush', { value: Object.freeze(bridge), configurable: true });
          // Announce readiness the same way the iOS shell does.
          try { window.dispatchEvent(new CustomEvent('mivora-native-push-change', { detail: { ready: true } })); } catch (e) {}
        })();
    """.trimIndent()

    private fun js(value: String) = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
