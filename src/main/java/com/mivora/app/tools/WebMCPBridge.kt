/*
 * Lets one web origin loaded in a WebView call a fixed set of device tools. `install` adds a
 * native message listener that checks each request's frame, origin, size, JSON and call id. It
 * then runs the optional guard and calls the handler at most once per call id, keeping replies in
 * a per-install cache, and sends the payload back through a script that calls
 * `window.__mivoRaReply`. It also injects a document-start shim. The shim waits for the native
 * message object, then registers every spec as a tool whose execute posts a request and waits on a
 * pending promise. `uninstall` clears the page-side objects, then removes the listener.
 */
package com.mivora.app.tools

import android.util.Log
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.mivora.app.BuildConfig
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * Exposes the device tools to the trusted web page as document.modelContext, backed by the
 * window.mivoraDeviceTools message listener. Nothing is registered on the page until that
 * native message object exists.
 */
object WebMCPBridge {
    /**
     * The shim script names `window.mivoraDeviceTools` literally, so changing this constant alone
     * would leave the page polling for an object that never appears.
     */
    const val JS_NAME = "mivoraDeviceTools"
    private const val PREFS = "mivora_tools"
    /**
     * Shared by every install, because this is a singleton object. It is incremented only when the
     * handler is actually invoked, so cached replays and refused requests are not counted.
     */
    private val executions = AtomicInteger()

    /** Guarded to zero in release builds. */
    val debugDispatchCount: Int
        get() = if (BuildConfig.DEBUG) executions.get() else 0

    /**
     * This JSON array is pasted verbatim into the shim as a JavaScript literal, so it must stay
     * valid JSON. Each `name` becomes a registered page tool and is the exact name string the
     * handler later receives.
     */
    fun toolSpecs(): String = """
[
  {"name":"media_add","title":"Add audio","description":"Add audio or video to the Listen queue on this Android phone. Each url must point at the media file itself (mp3, m4a, wav, mp4), not a web page. Give a good title and show: they appear on the lock screen. placement: now plays it, next queues it after the current item, end adds it to the bottom.","inputSchema":{"type":"object","properties":{"items":{"type":"array","items":{"type":"object","properties":{"url":{"type":"string"},"title":{"type":"string"},"show":{"type":"string"},"artwork_url":{"type":"string","description":"Image URL for the lock screen."},"kind":{"type":"string"},"placement":{"type":"string","enum":["now","next","end"]}},"required":["url"]}}},"required":["items"]}},
  {"name":"media_list","title":"List Listen library","description":"List the Listen library: up_next (default), history or all, with ids, progress and download state.","inputSchema":{"type":"object","properties":{"filter":{"type":"string","enum":["up_next","history","all"]},"limit":{"type":"integer"}}}},
  {"name":"media_play","title":"Play media","description":"Play an item from the Listen library, resuming where it was left. Without item, resumes the current or next item.","inputSchema":{"type":"object","properties":{"item":{"type":"string"}}}},
  {"name":"media_control","title":"Control playback","description":"Control playback: pause, resume, stop, seek, skip, next, previous, rate, sleep, sleep_at_end, cancel_sleep, hide_player, show_player.","inputSchema":{"type":"object","properties":{"action":{"type":"string"},"position":{"type":"number"},"delta":{"type":"number"},"rate":{"type":"number"},"minutes":{"type":"number"}},"required":["action"]}},
  {"name":"media_now_playing","title":"Now playing","description":"Report what is playing now with position, duration and speed.","inputSchema":{"type":"object","properties":{}}},
  {"name":"ping","title":"Ping Android phone","description":"Check that the term-llm Android app is reachable. Optionally echoes a message.","inputSchema":{"type":"object","properties":{"message":{"type":"string","description":"Optional text to echo back."}},"additionalProperties":false}},
  {"name":"device_info","title":"Android phone status","description":"Report this Android phone's model, Android version, battery level and charging state, battery saver, and whether the term-llm app is in the foreground.","inputSchema":{"type":"object","properties":{},"additionalProperties":false}},
  {"name":"media_manage","title":"Manage Listen library","description":"Manage items: remove, mark_played, mark_unplayed, archive, move, clear_history, download, cancel_download, delete_download.","inputSchema":{"type":"object","properties":{"action":{"type":"string"},"items":{"type":"array","items":{"type":"string"}},"placement":{"type":"string"}},"required":["action"]}}
]
    """.trimIndent()

    /**
     * `origin` is compared as an exact string with the sender's origin. `device` is only exposed
     * to the page as a label. `handler` receives the tool name and the arguments JSON text, and
     * must return a JSON object string, because `__mivoRaReply` parses it.
     */
    fun install(
        webView: WebView,
        origin: String,
        device: String,
        handler: (String, String) -> String,
        /** Checked before every call is served; throwing denies the call. */
        guard: ((String, String) -> Unit)? = null
    ) {
        // Returning here also skips the shim, so the page never gets a `modelContext` or tool
        // registry.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.w("", "WebMessageListener unsupported: device tools disabled")
            return
        }
        // Replies are cached by call id (at most 128, least recently used dropped first),
        // so a retried call returns the earlier result instead of running the tool again.
        val replies = object : LinkedHashMap<String, Pair<String, String>>(128, 0.75f, true) {
            // The third constructor argument `true` selects access order, so reading a cached id
            // also makes it recently used. Inserting the 129th distinct id evicts the entry
            // touched longest ago.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<String, String>>?) = size > 128
        }
        // The allowed-origin set limits where the object is injected, and the lambda checks again
        // below: only the top frame of exactly `origin` is served.
        WebViewCompat.addWebMessageListener(webView, JS_NAME, setOf(origin)) { _, message, sourceOrigin, isMainFrame, reply ->
            if (!isMainFrame || sourceOrigin.toString() != origin) {
                // Refusals at this stage go back through `reply.postMessage` to the shim's
                // `onMessage` handler, which drops any reply whose id matches no pending call.
                reply.postMessage(errorJson("origin not allowed"))
                return@addWebMessageListener
            }
            // Messages that carry no string data, such as binary payloads, are ignored without a
            // reply.
            val data = message.data ?: return@addWebMessageListener
            // The limit is 65536 UTF-16 characters of the raw message text, checked before any
            // JSON parsing.
            if (data.length > 64 * 1024) {
                // The call id goes back with the refusal, so the page's call settles.
                reply.postMessage(errorJson("request too large", runCatching { JSONObject(data).optString("id") }.getOrNull()))
                return@addWebMessageListener
            }
            val request = runCatching { JSONObject(data) }.getOrNull()
            if (request == null) {
                reply.postMessage(errorJson("invalid request"))
                return@addWebMessageListener
            }
            val name = request.optString("name")
            // The shim sends `arguments` as a JSON-encoded string, not an object; a missing or
            // blank value becomes an empty object.
            val arguments = request.optString("arguments").ifBlank { "{}" }
            val id = request.optString("id")
            // A missing or oversized call id cannot be correlated with a reply.
            if (id.isBlank() || id.length > 160) {
                reply.postMessage(errorJson("invalid call id"))
                return@addWebMessageListener
            }
            // Binds a cached reply to the exact name and arguments text. The comparison is
            // textual, so the same arguments with keys in a different order count as different.
            val fingerprint = name + "" + arguments
            // The guard runs for every call, cached replies included.
            val payload = runCatching {
                // A guard exception skips both the cache lookup and the handler, and its message
                // becomes the error sent to the page.
                guard?.invoke(name, arguments)
                val cached = replies[id]
                when {
                    cached == null -> {
                        // Counted before the handler runs, so calls whose handler throws are
                        // counted too.
                        executions.incrementAndGet()
                        // Handler failures are turned into an error payload and cached like
                        // successes, so retrying the same id returns the same failure without
                        // running the tool again.
                        runCatching { handler(name, arguments) }
                            .getOrElse { errorJson("tool failed: ${it.message ?: "unknown error"}") }
                            .also { replies[id] = fingerprint to it }
                    }
                    // For example, id `d:c1` first sent with `{"x":1}` and later with `{"x":2}` is
                    // refused, and the original cached reply stays unchanged.
                    cached.first != fingerprint ->
                        throw IllegalArgumentException("call id reused with different arguments")
                    else -> cached.second
                }
            }.getOrElse { errorJson(it.message ?: "request denied") }
            // Every outcome after the id check goes back through the page's `__mivoRaReply` hook,
            // including guard denials and reused-id errors.
            deliver(webView, id, payload)
        }
        // The shim registers the tools on the page once the native message object exists.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Without document-start script support the listener stays installed, but nothing on
            // the page registers the tools.
            WebViewCompat.addDocumentStartJavaScript(webView, shim(origin, device), setOf(origin))
        }
    }

    fun uninstall(webView: WebView) {
        // Both steps are queued together on the WebView's thread, so the page cleanup is evaluated
        // before the listener is removed.
        webView.post {
            // Remove the page-side surface first, then the native message listener.
            runCatching {
                // The shim defines these properties as configurable, which is what lets `delete`
                // remove them here.
                webView.evaluateJavascript("""
                    (function(){
                      try { delete window.__mivoRaDeviceTools; } catch (e) {}
                      try { delete document.modelContext; } catch (e) {}
                      try { window.mivoraDeviceTools && window.mivoraDeviceTools.removeEventListener && window.mivoraDeviceTools.removeEventListener('message', function(){}) } catch (e) {}
                    })();
                """.trimIndent(), null)
            }
            runCatching {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    WebViewCompat.removeWebMessageListener(webView, JS_NAME)
                }
            }
        }
    }

    /**
     * With a null id, org.json's `put` stores no `id` key at all, so the reply cannot be matched
     * to a call.
     */
    private fun errorJson(message: String, id: String? = null) = JSONObject().put("__error", message).put("id", id).toString()

    private fun okJson(id: String, result: String) =
        JSONObject().put("id", id).put("result", JSONObject(result)).toString()

    private fun deliver(webView: WebView, id: String, payload: String) {
        // Both values are embedded as escaped string literals. The hook guard makes this a no-op
        // on pages where the shim has not installed `__mivoRaReply`.
        val script = "window.__mivoRaReply && window.__mivoRaReply(${js(id)}, ${js(payload)});"
        // `evaluateJavascript` must run on the WebView's thread, so the call is posted there
        // rather than made directly.
        webView.post {
            runCatching { webView.evaluateJavascript(script, null) }
        }
    }

    /**
     * The shim runs only in the top frame of `origin`. It polls every 50 ms: `attach` subscribes
     * to the native object's messages, then `install` registers each spec on the existing
     * `document.modelContext` or `navigator.modelContext`, or on a minimal one it builds. `tries`
     * increases only on polls that are not ready, so polling stops once ready or after 201 failed
     * polls, about ten seconds. Each `invoke` stores its resolve and reject callbacks under a new
     * id until a reply carrying that id arrives.
     */
    private fun shim(origin: String, device: String) = """
        (() => {
          'use strict';
          const ORIGIN = ${js(origin)};
          if (window.top !== window || location.origin !== ORIGIN) return;
          // Consent lives natively and this script cannot be removed from a WebView,
          // so nothing is created until the native message object exists. Removing the
          // bridge (consent revoked) removes that object, and then this document gets
          // no document.modelContext and no device-tool registry at all.
          const specs = ${toolSpecs()};

          const pending = new Map();
          let seq = 0;
          const documentId = Date.now().toString(36) + Math.random().toString(36).slice(2);
          const invoke = (name, input) => new Promise((resolve, reject) => {
            const id = documentId + ':c' + (++seq);
            const bridge = window.mivoraDeviceTools;
            if (!bridge) { reject(new Error('device tools unavailable')); return; }
            pending.set(id, { resolve, reject });
            bridge.postMessage(JSON.stringify({ id, name, arguments: JSON.stringify(input || {}) }));
          });
          const onMessage = (event) => {
            let reply;
            try { reply = JSON.parse(event.data); } catch (e) { return; }
            const entry = pending.get(reply.id);
            if (!entry) return;
            pending.delete(reply.id);
            if (reply.__error) entry.reject(new Error(reply.__error));
            else entry.resolve(reply);
          };
          window.__mivoRaReply = (id, payload) => {
            const entry = pending.get(id);
            if (!entry) return;
            let reply;
            try { reply = JSON.parse(payload); } catch (e) { reply = { __error: 'bad reply' }; }
            pending.delete(id);
            if (reply && reply.__error) entry.reject(new Error(reply.__error));
            else entry.resolve(reply);
          };

          let attached = false;
          const attach = () => {
            const bridge = window.mivoraDeviceTools;
            if (!bridge) return false;
            if (!attached) {
              if (typeof bridge.addEventListener === 'function') bridge.addEventListener('message', onMessage);
              try { bridge.onmessage = onMessage; } catch (e) {}
              attached = true;
            }
            return true;
          };

          let installed = false;
          const install = () => {
            if (installed) return true;
            if (!window.mivoraDeviceTools) return false;
            installed = true;
            let context = document.modelContext || navigator.modelContext;
            if (!context) {
              const tools = new Map();
              const events = new EventTarget();
              const changed = () => events.dispatchEvent(new Event('toolchange'));
              context = {
                async registerTool(tool, options = {}) {
                  if (!tool || typeof tool.name !== 'string' || !tool.name || typeof tool.execute !== 'function') {
                    throw new TypeError('registerTool requires a name and an execute function');
                  }
                  if (tools.has(tool.name)) throw new DOMException('Tool "' + tool.name + '" is already registered', 'InvalidStateError');
                  const signal = options && options.signal;
                  if (signal && signal.aborted) return;
                  tools.set(tool.name, tool);
                  changed();
                  if (signal) signal.addEventListener('abort', () => {
                    if (tools.get(tool.name) === tool) { tools.delete(tool.name); changed(); }
                  }, { once: true });
                },
                async getTools() {
                  return [...tools.values()].map((tool) => ({
                    name: tool.name,
                    title: tool.title || '',
                    description: tool.description || '',
                    inputSchema: tool.inputSchema || { type: 'object', properties: {} },
                    annotations: { ...(tool.annotations || {}) },
                    origin: location.origin,
                  })).sort((a, b) => (a.name < b.name ? -1 : a.name > b.name ? 1 : 0));
                },
                async executeTool(tool, input = {}, options = {}) {
                  const name = typeof tool === 'string' ? tool : tool && tool.name;
                  const registered = tools.get(name);
                  if (!registered) throw new DOMException('Unknown tool "' + name + '"', 'NotFoundError');
                  return await registered.execute(input || {}, options || {});
                },
                addEventListener: (...args) => events.addEventListener(...args),
                removeEventListener: (...args) => events.removeEventListener(...args),
                dispatchEvent: (event) => events.dispatchEvent(event),
              };
              Object.defineProperty(document, 'modelContext', { value: context, configurable: true });
            }

            Object.defineProperty(window, '__mivoRaDeviceTools', {
              value: Object.freeze({
                version: 1,
                app: 'term-llm Android',
                device: ${js(device)},
                tools: Object.freeze(specs.map((spec) => spec.name)),
              }),
              configurable: true,
            });

            for (const spec of specs) {
              context.registerTool({
                ...spec,
                execute: (input) => invoke(spec.name, input),
              }).catch(() => {});
            }
            return true;
          };

          let tries = 0;
          const timer = setInterval(() => {
            const ready = attach() && install();
            if (ready || ++tries > 200) clearInterval(timer);
          }, 50);
        })();
    """.trimIndent()

    /**
     * Backslashes are escaped before quotes; in the other order, the backslashes added for quotes
     * would be doubled. For example, `a"b` becomes `"a\"b"`.
     */
    private fun js(value: String) =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
