package com.mivora.app.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.webkit.WebViewRenderProcess
import androidx.webkit.WebViewRenderProcessClient

import com.mivora.app.BuildConfig
import com.mivora.app.R
import com.mivora.app.auth.NativeLogin
import com.mivora.app.chat.LiveCallService
import com.mivora.app.chat.LiveHangUp
import com.mivora.app.chat.MediaCapturePolicy
import com.mivora.app.chat.VoiceLaunch
import com.mivora.app.data.Connection
import com.mivora.app.data.ServerAddress
import com.mivora.app.data.ServerKind
import com.mivora.app.push.PushBridge
import com.mivora.app.push.PushHandler
import com.mivora.app.tools.WebMCPBridge

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrl

/** Owns the chat WebView and reattaches it to host containers. */
class ChatDocumentHolder(
    private val context: Context,
) {
    interface Listener {
        fun onLoading()
        fun onLoaded()
        fun onLocationChanged(path: String?, canGoBack: Boolean) {}
        fun onError(message: String)
    }

    var webView: WebView? = null
        private set

    var listener: Listener? = null
    var toolHandler: ((method: String, argsJson: String) -> String)? = null
    /** Whether device tools may be exposed for this source. */
    var sharingAllowed: (connectionId: String) -> Boolean = { false }
    /** Native-login session cookie for a connection, if any. */
    var sessionCookie: (connectionId: String) -> NativeLogin.SessionCookie? = { null }
    /** Whether push notifications are enabled for this source. */
    var pushAllowed: (connectionId: String) -> Boolean = { false }

    /** Builds the push handler for a source's origin and mount prefix. */
    var pushHandlerFactory: ((connectionId: String, origin: String, mountPrefix: String) -> PushHandler)? = null

    /** Fallback used when no factory handler answers a push call. */
    var pushHandler: ((method: String, argsJson: String) -> String)? = null

    /** Asks the user whether a page may use the requested capture devices. */
    var capturePrompt: ((origin: String, resources: List<String>, decide: (Boolean) -> Unit) -> Unit)? = null
    var permissionRequester: ((permission: String, decide: (Boolean) -> Unit) -> Unit)? = null

    var loadedConnectionId: String? = null
        private set

    /** Container currently allowed to host the active WebView. */
    private var container: ViewGroup? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val renderGoneAt = ArrayDeque<Long>()

    /** More than [RENDER_GONE_BUDGET] process deaths inside [RENDER_GONE_WINDOW_MS]
     * are treated as a crash loop: the holder stops recreating and waits for an
     * explicit reload, so a WebView that dies at load time cannot spin forever. */
    var recoveryBlocked: Boolean = false
        private set

    /** Runs live-call hang-up scripts on the page, scheduling its timers on the main thread. */
    val hangUp = LiveHangUp.Coordinator(
        { script -> runOnPage(script) },
        { delay, action ->
            val runnable = Runnable { action() }
            mainHandler.postDelayed(runnable, delay)
            object : LiveHangUp.Coordinator.Cancellable {
                override fun cancel() {
                    mainHandler.removeCallbacks(runnable)
                }
            }
        },
    )

    private fun runOnPage(script: String) {
        val view = webView ?: return
        if (loadedConnectionId == null) return
        mainHandler.post {
            // The WebView can die between the posting and the run; the script
            // is then silently dropped rather than allowed to throw.
            runCatching { view.evaluateJavascript(script, null) }
        }
    }

    /** Id of the connection whose document is currently loaded. */
    val loadedSource: String? get() = loadedConnectionId

    fun profilesSupported(): Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
    private var boundProfileName: String? = null
    private var activeProfile: Profile? = null

    /** Profile name derived from the connection id. */
    private fun profileName(connectionId: String): String =
        "src-" + Regex("").replace(connectionId, "").take(24)

    /** Bind a view to its connection's private profile before load. The first
     * bind fixes the instance; later sources get a fresh WebView in a fresh
     * profile. Returns false when isolation cannot be guaranteed. */
    private fun bindProfile(view: WebView, connection: Connection): Boolean {
        if (!profilesSupported()) return false
        val name = profileName(connection.id)
        val profile = ProfileStore.getInstance().getOrCreateProfile(name)
        if (boundProfileName == name) {
            activeProfile = profile
            return true
        }
        return try {
            WebViewCompat.setProfile(view, profile.name)
            activeProfile = profile
            boundProfileName = name
            true
        } catch (error: Exception) {
            Log.w("", "profile bind failed: ${error.message}")
            false
        }
    }

    fun isLoaded(connectionId: String, path: String): Boolean =
        webView != null && loadedConnectionId == connectionId && loadedPath == path

    fun attach(parent: ViewGroup, connection: Connection, path: String, token: String?): WebView {
        container = parent
        var existing = webView
        if (recoveryBlocked) {
            // Refuse to recover silently; show a blank surface until the
            // caller explicitly reloads (which clears recoveryBlocked).
            @Suppress("AssignedValueIsNeverRead")
            val blank = existing ?: create().also { webView = it }
            reattach(blank, parent)
            return blank
        }
        // A WebView bound to another source's profile cannot be rebound, so it
        // is purged and replaced by a fresh one.
        val replacedForSource = existing != null &&
            boundProfileName != null &&
            boundProfileName != profileName(connection.id)
        if (replacedForSource) {
            purge(null)
            destroy()
            existing = null
        }
        val target = webView.takeIf {
            !replacedForSource && existing != null && isLoaded(connection.id, path)
        }
        if (target != null) {
            val server = connection.url.toHttpUrl()
            val scope = ServerAddress.origin(server)
            val mount = ServerAddress.mountPath(server).let { if (it.isEmpty()) "/" else "$it/" }
            val pushSelection = if (pushAllowed(connection.id)) "${connection.id}|$scope|$mount" else null
            val bridgeSelection = if (sharingAllowed(connection.id)) scope else null
            reattach(target, parent)
            if (pushInstalledFor != pushSelection || bridgeInstalledFor != bridgeSelection) {
                // The bridge selection changed; reload so it is installed afresh.
                load(target, connection, path, token)
            }
            return target
        }
        val view = existing ?: create().also { webView = it }
        reattach(view, parent)
        if (loadedConnectionId != null && loadedConnectionId != connection.id) purge(null)
        load(view, connection, path, token)
        return view
    }

    private fun reattach(view: WebView, parent: ViewGroup) {
        if (view.parent === parent) return
        (view.parent as? ViewGroup)?.removeView(view)
        parent.addView(view)
    }

    /**
     * Asserts the document the WebView currently shows is readable and inside
     * the connection's mount. Off the main thread, the check is run on the main
     * thread and awaited for up to five seconds.
     */
    private fun requireTrustedDocument(view: WebView, connection: Connection) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val check = FutureTask { requireTrustedDocument(view, connection) }
            mainHandler.post(check)
            check.get(5, TimeUnit.SECONDS)
            return
        }
        val current = view.url?.let { runCatching { it.toHttpUrl() }.getOrNull() }
        require(current != null && ServerAddress.isWithinMount(current, connection.url.toHttpUrl())) {
            "Document is outside this source mount"
        }
    }

    /**
     * Sub-frame navigations are left to the WebView. Main-frame links inside the
     * mount load in the WebView; other https or local-http links open in an
     * external app, and everything else is blocked.
     */
    internal fun allowNavigation(view: WebView, raw: String, mainFrame: Boolean): Boolean {
        if (!mainFrame) return false
        val connection = lastConnection ?: return true
        val target = runCatching { raw.toHttpUrl() }.getOrNull()
        if (target != null &&
            ServerAddress.isWithinMount(target, connection.url.toHttpUrl())
        ) {
            return false // stays in the WebView
        }
        val externallyLegitimate = target != null &&
            (target.scheme == "https" || ServerAddress.allowsLocalHttp(target.host))
        if (externallyLegitimate) {
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(raw))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
        return true
    }

    /** Delivers the current configuration to the WebView when it is attached
     * and reapplies the application theme to the WebView's resource context on
     * configuration changes. */
    private fun create(): WebView = object : WebView(
        ContextThemeWrapper(context, R.style.Theme_MivoRa),
    ) {
        override fun onConfigurationChanged(newConfig: Configuration) {
            context.theme.applyStyle(R.style.Theme_MivoRa, true)
            super.onConfigurationChanged(newConfig)
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            dispatchConfigurationChanged(context.resources.configuration)
        }
    }.apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.mediaPlaybackRequiresUserGesture = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
        webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                this@ChatDocumentHolder.handlePermissionRequest(request)
            }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE)) {
            WebViewCompat.setWebViewRenderProcessClient(this, object : WebViewRenderProcessClient() {
                override fun onRenderProcessUnresponsive(
                    view: WebView,
                    renderer: WebViewRenderProcess?,
                ) {
                    val since = unresponsiveSince ?: System.currentTimeMillis().also {
                        unresponsiveSince = it
                    }
                    // Give the page a bounded chance to recover; then terminate
                    // the web process. The resulting render-gone event recreates
                    // the document view.
                    if (System.currentTimeMillis() - since > HUNG_LIMIT_MS) {
                        Log.w("", "web process unresponsive for $HUNG_LIMIT_MS ms: terminating")
                        renderer?.terminate()
                    }
                }

                override fun onRenderProcessResponsive(
                    view: WebView,
                    renderer: WebViewRenderProcess?,
                ) {
                    unresponsiveSince = null
                }
            })
        }
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = this@ChatDocumentHolder.allowNavigation(
                view,
                request.url.toString(),
                request.isForMainFrame,
            )

            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?,
            ) {
                val connection = lastConnection
                val source = connection?.url?.let { runCatching { it.toHttpUrl() }.getOrNull() }
                val nextTarget = url?.let { runCatching { it.toHttpUrl() }.getOrNull() }
                if (
                    source != null &&
                    url != "about:blank" &&
                    (nextTarget == null || !ServerAddress.isWithinMount(nextTarget, source))
                ) {
                    view?.stopLoading()
                    lastError = "Navigation left the configured source mount"
                    listener?.onError(lastError!!)
                    view?.loadUrl("about:blank")
                    return
                }

                pageLoading = true
                setCapturing(false)
                listener?.onLoading()
            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReloadedPage: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReloadedPage)
                // Tracks in-page route changes of the loaded document.
                mainHandler.post {
                    if (view == null || view !== webView) return@post
                    val source = lastConnection ?: return@post
                    if (loadedConnectionId != source.id) return@post
                    val target = view.url
                        ?.let { runCatching { it.toHttpUrl() }.getOrNull() }
                        ?.takeIf { ServerAddress.isWithinMount(it, source.url.toHttpUrl()) }
                    val path = target?.let { it.encodedPath + (it.encodedQuery?.let { query -> "?$query" } ?: "") }
                    if (path != null) {
                        loadedPath = path
                        lastPath = path
                        loadedUrl = target.toString()
                    }
                    listener?.onLocationChanged(path, view.canGoBack())
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                pageLoading = false
                listener?.onLoaded()
                if (pendingVoiceLaunch && view != null) startVoiceLaunch(view)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                if (request?.isForMainFrame == true) {
                    listener?.onError(
                        "This page could not be loaded. Check the source address and your network connection."
                    )
                }
            }

            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?,
            ): Boolean {
                // Returning true tells the host we handled it - our process survives.
                if (view !== webView) return true // not the live surface
                handleRenderGone(if (detail?.didCrash() == true) "crashed" else "was stopped by the system")
                return true
            }
        }
    }

    private var bridgeInstalledFor: String? = null

    private fun ensureBridge(view: WebView, connection: Connection) {
        if (!sharingAllowed(connection.id)) {
            if (bridgeInstalledFor != null) {
                WebMCPBridge.uninstall(view)
                bridgeInstalledFor = null
            }
            return
        }
        val origin = ServerAddress.origin(connection.url.toHttpUrl())
        if (bridgeInstalledFor == origin) return
        val handler = toolHandler ?: return
        // Tool calls revalidate the live mount as well; origin alone cannot
        // distinguish another path on the exact host/scheme/port.
        WebMCPBridge.install(view, origin, "Android phone", handler) { _, _ ->
            if (!sharingAllowed(connection.id)) {
                throw SecurityException("Device tools are not shared with this source")
            }
            requireTrustedDocument(view, connection)
        }
        bridgeInstalledFor = origin
    }

    /** Selection (connection|origin|mount prefix) the push bridge was installed for. */
    private var pushInstalledFor: String? = null

    /** Removing a selection actively removes whatever bridge belonged to a
     * previous one. */
    private fun ensurePushBridge(view: WebView, connection: Connection) {
        if (!pushAllowed(connection.id)) {
            if (pushInstalledFor != null) PushBridge.uninstall(view)
            pushInstalledFor = null
            return
        }
        val origin = ServerAddress.origin(connection.url.toHttpUrl())
        val mount = ServerAddress.mountPath(connection.url.toHttpUrl())
        val mountPrefix = if (mount.isEmpty()) "/" else "$mount/"
        val selection = "${connection.id}|$origin|$mountPrefix"
        if (pushInstalledFor == selection) return
        val handler = pushHandlerFactory?.invoke(connection.id, origin, mountPrefix)
        if (handler == null && pushHandler == null) return
        PushBridge.install(view, origin, connection.id, mountPrefix) { method, args ->
            requireTrustedDocument(view, connection)
            check(pushAllowed(connection.id)) { "Notifications are disabled for this source" }
            handler?.handle(method, args) ?: pushHandler!!.invoke(method, args)
        }
        pushInstalledFor = selection
    }

    fun revokeTools(view: WebView, connection: Connection) {
        WebMCPBridge.uninstall(view)
        bridgeInstalledFor = null
        // Storage is wiped below, so the token must be seeded again on the next load.
        webStoragePrimedFor = null
        // Revoking tools also purges this source's stored data.
        purge(connection)
        view.loadUrl("about:blank")
    }

    fun load(view: WebView, connection: Connection, path: String, token: String?) {
        val source = connection.url.toHttpUrl()
        val target = ServerAddress.absolute(source, path)
        if (target == null || !ServerAddress.isWithinMount(target, source)) {
            lastError = "This conversation link is outside the configured server mount."
            return
        }
        lastError = null
        // Recovery is allowed again only once a valid connection loads.
        recoveryBlocked = false
        lastConnection = connection; lastPath = path; lastToken = token
        // Isolation precedes every byte of this origin.
        if (!bindProfile(view, connection)) {
            lastError = "Per-source WebView isolation is unavailable on this device, so chat stays closed."
            return
        }
        // Capture reporting is installed whether or not tools are shared.
        ensureCaptureBridge(view, connection)
        ensureBridge(view, connection)
        ensurePushBridge(view, connection)
        primeCookies(connection, target.toString(), token)
        primeSessionCookie(connection, target.toString())
        primeWebStorage(view, connection, token)
        view.loadUrl(target.toString())
        loadedConnectionId = connection.id
        loadedPath = path
        loadedUrl = target.toString()
    }

    /** Marker of the last credential slot seeded, so the same slot is not
     * rewritten on every load. */
    private var webStoragePrimedFor: String? = null
    /** The seeding script and the view it is installed in, so a later load can remove it. */
    private var webStorageScript: Pair<WebView, ScriptHandler>? = null

    /**
     * Seeds the web UI's token into localStorage at document start, only on
     * the source's exact origin and UI mount.
     */
    private fun primeWebStorage(view: WebView, connection: Connection, token: String?) {
        // A load without a token removes the script an earlier load installed, so a dropped token
        // is not seeded again.
        if (token.isNullOrEmpty()) { webStorageScript?.takeIf { it.first === view }?.second?.remove(); webStorageScript = null; webStoragePrimedFor = null; return }
        val scope = ServerAddress.origin(connection.url.toHttpUrl())
        val key = if (connection.kind == ServerKind.HUB) "term_llm_hub_token" else "term_llm_token"
        val mount = ServerAddress.mountPath(connection.url.toHttpUrl())
        val mountPrefix = if (mount.isEmpty()) "/" else "$mount/"
        val selection = "$scope|$mountPrefix|$key|${token.hashCode()}"
        if (webStoragePrimedFor == selection) return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            lastError = "This WebView cannot seed the web UI token before load."
            return
        }
        val script = "(() => { try { if (window.top !== window) return; if (location.origin !== " +
            jsLiteral(scope) + ") return; if (location.pathname.indexOf(" +
            jsLiteral(mountPrefix) + ") !== 0) return; var key = " + jsLiteral(key) +
            "; var token = " + jsLiteral(token) +
            "; if (localStorage.getItem(key) !== token) localStorage.setItem(key, token); } catch (e) {} })();"
        webStorageScript?.takeIf { it.first === view }?.second?.remove()
        webStorageScript = view to WebViewCompat.addDocumentStartJavaScript(view, script, setOf(scope))
        webStoragePrimedFor = selection
    }

    /** Installs the native-login session cookie into the active profile before
     * the document's first request. */
    private fun primeSessionCookie(connection: Connection, url: String) {
        val session = sessionCookie(connection.id) ?: return
        val manager = activeProfile?.cookieManager ?: return
        manager.setCookie(url, NativeLogin.webViewCookie(session))
        manager.flush()
    }

    /**
     * Stores a native-login session cookie in the connection's profile, at the
     * cookie's path on the connection's server.
     */
    fun importSessionCookie(connection: Connection, cookie: NativeLogin.SessionCookie) {
        val manager = profileFor(connection.id)?.cookieManager ?: return
        val url = connection.url.toHttpUrl().newBuilder()
            .encodedPath(cookie.path).query(null).build().toString()
        manager.setCookie(url, NativeLogin.webViewCookie(cookie))
        manager.flush()
    }

    /** Quotes a value as a JavaScript string literal. */
    internal fun jsLiteral(value: String): String {
        val escaped = value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "")
            .replace("\r", "")
            .replace("<", "")
        return "\"" + escaped + "\""
    }

    private fun primeCookies(connection: Connection, url: String, token: String?) {
        if (token.isNullOrEmpty()) return
        val mount = ServerAddress.mountPath(connection.url.toHttpUrl())
        val path = if (mount.isEmpty()) "/" else "$mount/"
        val secure = if (connection.url.startsWith("https")) "; Secure" else ""
        val cookie = if (connection.kind == ServerKind.HUB) {
            "term_llm_hub_token=$token; Path=$path; HttpOnly$secure"
        } else {
            "term_llm_token=$token; Path=$path; SameSite=Strict$secure"
        }
        val manager = activeProfile?.cookieManager ?: CookieManager.getInstance()
        manager.setCookie(url, cookie)
        manager.flush()
    }

    /** The connection's private profile, or null when profiles are unsupported. */
    private fun profileFor(connectionId: String): Profile? =
        if (!profilesSupported()) null
        else ProfileStore.getInstance().getOrCreateProfile(profileName(connectionId))

    /** Origin the capture listener and document-start scripts were last installed for. */
    private var captureBridgeFor: String? = null

    /**
     * Installs the capture listener and the document-start scripts for this
     * origin. Capture reports are accepted only from the main frame of a
     * document that is still inside this source's mount.
     */
    private fun ensureCaptureBridge(view: WebView, connection: Connection) {
        val source = connection.url.toHttpUrl()
        val origin = ServerAddress.origin(source)
        if (captureBridgeFor == origin) return
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                view, CAPTURE_JS_NAME, setOf(origin),
            ) { _, message, sourceOrigin, isMainFrame, _ ->
                if (!isMainFrame) return@addWebMessageListener
                if (sourceOrigin.toString().trimEnd('/') != origin.trimEnd('/')) {
                    return@addWebMessageListener
                }
                // A report is accepted only while the instance still shows a
                // document inside this source.
                if (runCatching { requireTrustedDocument(view, connection) }.isFailure) return@addWebMessageListener
                setCapturing(message.data == "start")
            }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(
                view, LiveHangUp.userScript, setOf(origin),
            )
            WebViewCompat.addDocumentStartJavaScript(
                view, CAPTURE_REPORT_SCRIPT, setOf(origin),
            )
        }
        captureBridgeFor = origin
    }

    /** Whether the page reports live capture; the live-call service runs while it is set. */
    var capturing: Boolean = false
        private set

    var onCaptureChange: ((capturing: Boolean) -> Unit)? = null

    internal fun setCapturing(active: Boolean) {
        if (capturing == active) return
        capturing = active
        Log.i("", "page capture ${if (active) "started" else "stopped"}")
        onCaptureChange?.invoke(active)
        if (active) {
            LiveCallService.start(context, "Live voice conversation")
        } else {
            LiveCallService.stop(context)
        }
    }

    /**
     * Decides a page's microphone/camera request. Trust is checked again at
     * every async boundary, because the document, its origin and the grant can
     * each change while a prompt or a system permission dialog is open.
     */
    private fun handlePermissionRequest(request: PermissionRequest) {
        val view = webView
        val connection = lastConnection
        val source = connection?.url?.let {
            runCatching { ServerAddress.origin(it.toHttpUrl()) }.getOrNull()
        }
        if (!stillTrusted(view, connection, request, source)) {
            request.deny()
            return
        }
        val resources = request.resources.toList()
        val decision = source?.let {
            MediaCapturePolicy.decide(true, request.origin.toString(), it, resources)
        } ?: MediaCapturePolicy.Decision.DENY
        if (BuildConfig.DEBUG) {
            Log.i("", "capture request origin=${request.origin} resources=$resources decision=$decision")
        }
        fun ensureAndGrant() {
            val permissions = MediaCapturePolicy.androidPermissions(resources)
            ensurePermissions(permissions) { granted ->
                if (granted && stillTrusted(view, connection, request, source)) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
        }
        when (decision) {
            MediaCapturePolicy.Decision.DENY -> request.deny()
            MediaCapturePolicy.Decision.GRANT -> ensureAndGrant()
            MediaCapturePolicy.Decision.PROMPT -> {
                val prompt = capturePrompt
                if (prompt == null) {
                    request.deny()
                } else {
                    prompt(request.origin.toString(), resources) { allowed ->
                        if (allowed && stillTrusted(view, connection, request, source)) {
                            ensureAndGrant()
                        } else {
                            request.deny()
                        }
                    }
                }
            }
        }
    }

    private fun stillTrusted(
        view: WebView?,
        connection: Connection?,
        request: PermissionRequest,
        source: String?,
    ): Boolean {
        if (view == null || connection == null || webView !== view) return false
        if (lastConnection?.id != connection.id) return false
        if (request.origin.toString().trimEnd('/') != source) return false
        // A destroyed or replaced document must never receive a capture grant.
        return runCatching { requireTrustedDocument(view, connection) }.isSuccess
    }

    private fun ensurePermissions(permissions: List<String>, decide: (Boolean) -> Unit) {
        if (permissions.isEmpty()) return decide(true)
        val requester = permissionRequester ?: return decide(false)
        fun next(index: Int) {
            if (index >= permissions.size) return decide(true)
            requester(permissions[index]) { granted ->
                if (granted) next(index + 1) else decide(false)
            }
        }
        next(0)
    }

    /** A voice launch may arrive before its document; it is held here and
     * started once the load finishes. */
    private var pendingVoiceLaunch = false
    private var voiceDeadline = 0L
    var onVoiceLaunchFinished: ((String?) -> Unit)? = null

    /** True while the document is loading. */
    private var pageLoading = false

    fun requestVoiceLaunch() {
        pendingVoiceLaunch = true
        Log.i("", "voice launch requested (document loaded=${loadedConnectionId != null}, loading=$pageLoading)")
        val view = webView ?: return
        if (loadedConnectionId != null && !pageLoading) startVoiceLaunch(view)
    }

    internal fun startVoiceLaunch(view: WebView) {
        pendingVoiceLaunch = false
        voiceDeadline = System.currentTimeMillis() + 20_000
        pollVoice(view, confirming = false)
    }

    private fun pollVoice(view: WebView, confirming: Boolean) {
        // Acting on a view the holder no longer owns - a different document,
        // a dead process, a purged source - would reach into a page the user
        // never asked for, so the launch is abandoned instead.
        if (webView !== view || loadedConnectionId == null) {
            onVoiceLaunchFinished?.invoke("Voice launch interrupted.")
            return
        }
        val probe = if (confirming) VoiceLaunch.confirm else VoiceLaunch.start
        view.evaluateJavascript(probe) { raw ->
            Log.d("", "voice launch poll confirming=$confirming state=$raw")
            when (VoiceLaunch.unquote(raw)) {
                "active" -> onVoiceLaunchFinished?.invoke(null)
                "failed" -> onVoiceLaunchFinished?.invoke("The page could not start live voice.")
                "clicked" -> {
                    // A click is not an active session: re-probe until activity
                    // is confirmed, within a 15 s window that starts at the click.
                    voiceDeadline = System.currentTimeMillis() + 15_000
                    mainHandler.postDelayed({ pollVoice(view, confirming = true) }, 500)
                }
                else -> if (System.currentTimeMillis() > voiceDeadline) {
                    onVoiceLaunchFinished?.invoke(
                        if (confirming) "Live voice did not start."
                        else "The page offered no live voice control.",
                    )
                } else {
                    mainHandler.postDelayed({ pollVoice(view, confirming) }, 500)
                }
            }
        }
    }

    /** Replaces a WebView whose render process died, unless more than
     * [RENDER_GONE_BUDGET] deaths fell inside [RENDER_GONE_WINDOW_MS]. */
    internal fun handleRenderGone(reason: String) {
        val old = webView
        setCapturing(false)
        hangUp.reset()
        // The dead instance is never touched again: detach and destroy it
        // and install a fresh one rather than reusing a half-torn instance.
        if (old != null) {
            (old.parent as? ViewGroup)?.removeView(old)
            runCatching { old.destroy() }
        }
        webView = null
        boundProfileName = null
        activeProfile = null
        // The bridges were installed into the instance that died, so the
        // fresh one must receive them again on its first load.
        bridgeInstalledFor = null
        pushInstalledFor = null
        webStoragePrimedFor = null
        captureBridgeFor = null
        unresponsiveSince = null
        val now = System.currentTimeMillis()
        while (renderGoneAt.isNotEmpty() && now - renderGoneAt.first() > RENDER_GONE_WINDOW_MS) {
            renderGoneAt.removeFirst()
        }
        renderGoneAt.addLast(now)
        loadedPath = null
        loadedUrl = null
        recoveryBlocked = renderGoneAt.size > RENDER_GONE_BUDGET
        lastError = if (recoveryBlocked) {
            "The page's web process $reason ${renderGoneAt.size} times in 10 minutes. " +
                "Reload to try again."
        } else {
            "The page's web process $reason; it was reopened."
        }
        Log.w("", "web process gone: $lastError")
        listener?.onError(lastError!!)
        if (recoveryBlocked) return
        val connection = lastConnection
        val path = lastPath
        val parent = container
        if (connection != null && path != null && parent != null) {
            val replacement = create()
            webView = replacement
            reattach(replacement, parent)
            // Keep the crash notice visible; load() clears it.
            val notice = lastError
            load(replacement, connection, path, lastToken)
            lastError = notice
        }
    }

    /** Explicit user reload: the way out of a blocked recovery. */
    fun reload(connection: Connection, path: String, token: String?) {
        recoveryBlocked = false
        val view = webView ?: create().also {
            webView = it
            container?.let { parent -> reattach(it, parent) }
        }
        load(view, connection, path, token)
    }

    fun purge(connection: Connection?) {
        webView?.let { view ->
            if (connection == null || loadedConnectionId == connection.id) {
                setCapturing(false)
                hangUp.reset()
                view.stopLoading()
                view.loadUrl("about:blank"); view.clearHistory(); view.clearCache(true)
                view.evaluateJavascript("try{localStorage.clear();sessionStorage.clear();}catch(e){}", null)
            }
        }
        // Revoking one source targets that source's profile even while another
        // one is displayed.
        (if (connection == null) activeProfile else profileFor(connection.id) ?: activeProfile)?.let { profile ->
            profile.cookieManager.removeAllCookies(null)
            profile.cookieManager.flush()
            profile.webStorage.deleteAllData()
        }
        if (connection == null || loadedConnectionId == connection.id) {
            loadedConnectionId = null; loadedPath = null; loadedUrl = null; lastError = null
        }
    }

    fun destroy() {
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.stopLoading()
            it.destroy()
        }
        webView = null
        loadedConnectionId = null
        loadedPath = null
        loadedUrl = null
        boundProfileName = null
        activeProfile = null
        bridgeInstalledFor = null
        pushInstalledFor = null
        webStoragePrimedFor = null
        captureBridgeFor = null
        hangUp.reset()
        setCapturing(false)
    }

    private var loadedPath: String? = null
    private var loadedUrl: String? = null
    private var unresponsiveSince: Long? = null
    private var lastConnection: Connection? = null
    private var lastPath: String? = null
    private var lastToken: String? = null
    var lastError: String? = null
        private set

    companion object {
        /** Name of the page binding that reports capture start and stop. */
        const val CAPTURE_JS_NAME = "mivoraCapture"

        const val RENDER_GONE_BUDGET = 3
        const val RENDER_GONE_WINDOW_MS = 10 * 60_000L

        /** How long an unresponsive web process is tolerated before it is terminated. */
        const val HUNG_LIMIT_MS = 15_000L

        /**
         * Document-start script that wraps getUserMedia and reports through the
         * capture binding when the page's first live stream starts and when its
         * last one stops.
         */
        val CAPTURE_REPORT_SCRIPT = """(() => {
  if (window.top !== window || !navigator.mediaDevices || !window.mivoraCapture) return;
  const post = (s) => { try { window.mivoraCapture.postMessage(s); } catch (e) {} };
  const original = navigator.mediaDevices.getUserMedia.bind(navigator.mediaDevices);
  let live = 0;
  window.addEventListener('pagehide', () => { if (live > 0) { live = 0; post('stop'); } });
  navigator.mediaDevices.getUserMedia = async (constraints) => {
    const stream = await original(constraints);
    live += 1; if (live === 1) post('start');
    const tracks = stream.getTracks();
    let ended = 0;
    for (const track of tracks) {
      let finished = false;
      const done = () => { if (finished) return; finished = true; ended += 1;
        if (ended === tracks.length) { live = Math.max(0, live - 1); if (live === 0) post('stop'); } };
      track.addEventListener('ended', done, { once: true });
      const stop = track.stop.bind(track);
      track.stop = () => { stop(); done(); };
    }
    return stream;
  };
})();"""
    }
}
