package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

/**
 * The WebView package's side of androidx.webkit, played by the test as the host's part: Robolectric
 * has no WebView package, so androidx.webkit would report every feature unsupported. androidx.webkit
 * looks this class up by name in the WebView's class loader (the test points that loader here). It
 * reports profiles, document-start scripts and message listeners as supported and records, per
 * WebView, what the app installs; [Page.post] plays the page posting to a message listener.
 */
object SupportLibReflectionUtil {
    class Page(private val view: WebView) {
        var profile: String? = null
        val scripts = mutableListOf<Pair<String, List<String>>>()
        val listeners = mutableMapOf<String, Pair<List<String>, InvocationHandler>>()

        /** Posts [data] from a main-frame document at [origin]; null when no listener is exposed to it. */
        fun post(name: String, origin: String, data: String): List<String>? {
            val listener = listeners[name]?.takeIf { origin in it.first }?.second ?: return null
            val replies = mutableListOf<String>()
            val message = handler { method, _ ->
                when (method) { "getData" -> data; "getPorts" -> emptyArray<InvocationHandler>(); "getSupportedFeatures" -> emptyArray<String>(); else -> null }
            }
            val reply = handler { method, args ->
                when (method) { "postMessage" -> replies.add(args[0] as String); "getOrCreatePeer" -> (args[0] as Callable<*>).call(); else -> null }
            }
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, listener)!!
                .onPostMessage(view, message, Uri.parse(origin), true, reply)
            return replies
        }
    }

    val pages = mutableMapOf<WebView, Page>()
    val cookies = mutableMapOf<String, CookieManager>()

    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = handler { method, args ->
        when (method) {
            "getSupportedFeatures" -> arrayOf("MULTI_PROCESS_QUERY", "MULTI_PROFILE", "DOCUMENT_START_SCRIPT:1", "WEB_MESSAGE_LISTENER")
            "getStatics" -> handler { name, _ -> name == "isMultiProcessEnabled" }
            "createWebView" -> provider(pages.getOrPut(args[0] as WebView) { Page(args[0] as WebView) })
            "getProfileStore" -> handler { _, names -> profile(names[0] as String) }
            else -> null
        }
    }

    private fun profile(name: String): InvocationHandler = handler { method, _ ->
        when (method) {
            "getName" -> name
            "getCookieManager" -> cookies.getOrPut(name) { RoboCookieManager() }
            "getWebStorage" -> object : WebStorage() {}
            else -> null
        }
    }

    private fun provider(page: Page): InvocationHandler = handler { method, args ->
        val rules = (args.getOrNull(1) as? Array<*>)?.map { it as String }.orEmpty()
        when (method) {
            "setProfile" -> page.profile = args[0] as String
            "addWebMessageListener" -> page.listeners[args[0] as String] = rules to args[2] as InvocationHandler
            "removeWebMessageListener" -> page.listeners.remove(args[0] as String)
            "addDocumentStartJavaScript" -> {
                val script = args[0] as String to rules
                page.scripts.add(script)
                return@handler handler { _, _ -> page.scripts.remove(script) }
            }
        }
        null
    }

    private fun handler(body: (String, Array<Any?>) -> Any?) = InvocationHandler { proxy, method, args ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.get(0)
            "toString" -> "WebView glue"
            else -> body(method.name, args ?: emptyArray())
        }
    }
}
