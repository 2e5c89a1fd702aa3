/*
 * Exercises the chat WebView inside MainActivity against a StubServer Hub: the chat URL, the
 * per-source profile cookie and token script, how the WebViewClient keeps navigation inside the
 * mount and recovers from renderer deaths, the page-to-app bridges for device tools and media
 * capture, and the live-voice shortcut. The init block swaps Robolectric's WebView factory so
 * androidx.webkit finds SupportLibReflectionUtil's class loader, whose recorded pages, profiles,
 * cookies and scripts the tests read through page. Each test adds the Hub through the UI and opens
 * a new chat before driving the WebView's shadow, clients and bridges. captureAndVoiceRules checks
 * MediaCapturePolicy and VoiceLaunch directly.
 */
package com.mivora.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewFactoryProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivora.app.chat.LiveCallService
import com.mivora.app.chat.MediaCapturePolicy
import com.mivora.app.chat.MediaCapturePolicy.Decision.DENY
import com.mivora.app.chat.MediaCapturePolicy.Decision.PROMPT
import com.mivora.app.chat.VoiceLaunch
import com.mivora.app.push.PushNotifications
import com.mivora.app.ui.AppViewModel
import java.lang.reflect.Proxy
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The chat WebView, driven from MainActivity against the stand-in Hub. The WebView package's part of
 * androidx.webkit is played by [SupportLibReflectionUtil]; this class runs in a sandbox of its own
 * (the extra instrumented package) because androidx.webkit reads the WebView's features once per sandbox.
 */
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["org.chromium.support_lib_glue"])
class ChatTest : AppTest() {
    /**
     * Runs when the test instance is built, before the rules, so the factory is replaced before
     * any WebView is created.
     */
    init {
        // A deep proxy that answers every WebViewFactoryProvider call with Robolectric's defaults.
        val robolectric = ReflectionHelpers.createDeepProxy(WebViewFactoryProvider::class.java)
        // Only getWebViewClassLoader is redirected, to the loader of SupportLibReflectionUtil;
        // every other call goes to the deep proxy, with null args passed as an empty array.
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, args ->
            if (method.name == "getWebViewClassLoader") SupportLibReflectionUtil::class.java.classLoader
            else method.invoke(robolectric, *(args ?: emptyArray()))
        }
        // Installs the proxy as the static provider ShadowWebView hands out.
        ReflectionHelpers.setStaticField(ShadowWebView::class.java, "webViewFactoryProvider", provider)
    }

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val vm get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    /**
     * Depth-first search of the view tree for the first WebView; null when none is attached, as
     * before a chat opens.
     */
    private fun webView(root: View = compose.activity.window.decorView): WebView? =
        root as? WebView ?: (root as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    /**
     * The recorded page for the current WebView; getValue throws if that WebView has no entry.
     */
    private val page get() = SupportLibReflectionUtil.pages.getValue(webView()!!)
    private fun loaded() = shadowOf(webView()!!).lastLoadedUrl
    private fun origin(url: String) = url.toHttpUrl().let { "${it.scheme}://${it.host}:${it.port}" }

    /** Adds the Hub and opens a new chat on its first agent. */
    private fun openNewChat(hub: StubServer) {
        addSource(hub.url, "stub-token-0001")
        newChat()
    }

    private fun newChat() {
        // The first New chat button opens the first agent, atlas, as the tests expect.
        compose.onAllNodesWithContentDescription("New chat").onFirst().performClick()
        waitFor("Chat · server web UI")
        // Extra rounds let the WebView load and its profile and scripts get recorded.
        settle(4)
    }

    /** Turns on the Settings switch beside [label]. */
    private fun switch(label: String) {
        // Scrolls first, since the label may be below the fold and not composed.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label, substring = true))
        val row = compose.onNodeWithText(label, substring = true).fetchSemanticsNode().boundsInRoot
        // The switch is found by position: the toggleable node whose vertical centre lies within
        // the label row's bounds.
        compose.onNode(isToggleable() and SemanticsMatcher(label) { it.boundsInRoot.center.y in row.top..row.bottom }).performClick()
    }

    /**
     * A main-frame GET with a user gesture, the shape shouldOverrideUrlLoading sees for a tapped
     * link.
     */
    private fun link(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A permission request that records what was granted or whether it was denied, for checking
     * the chrome client's answer.
     */
    private class Capture(private val from: String, private val what: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = what
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun opensTheChatFromAgentsANotificationAndAttentionInsideTheMountWithTheToken(): Unit = StubServer.hub().use { hub ->
        openNewChat(hub)
        // A new chat opens the agent's root under the mount.
        assertEquals("${hub.url}/node/atlas/", loaded())
        val origin = origin(hub.url)
        // The token is in the server's own profile (not the shared cookie jar) and in its storage script.
        assertTrue(page.profile!!.startsWith("src-"))
        assertTrue(SupportLibReflectionUtil.cookies.getValue(page.profile!!).getCookie(loaded()).contains("=stub-token-0001"))
        assertNull(CookieManager.getInstance().getCookie(loaded()))

        // A notification tap while the chat shows opens its deep link.
        // (The activity's own intent plus the tap's extras: the test's activity scenario tracks the activity by its intent.)
        val tap = Intent(compose.activity.intent).putExtra(PushNotifications.EXTRA_ROUTE, vm.chatTarget.value!!.first)
            .putExtra(PushNotifications.EXTRA_DEEP_LINK, "${hub.url}/node/atlas/chat/3")
        // onNewIntent is protected, so it is called by reflection; the same tap is delivered again
        // after the token is forgotten.
        val deliverTap = { compose.runOnUiThread { ReflectionHelpers.callInstanceMethod<Unit>(compose.activity, "onNewIntent", ClassParameter.from(Intent::class.java, tap)) } }
        deliverTap()
        settle(2)
        assertEquals("${hub.url}/node/atlas/chat/3", loaded())
        // The token script must be limited to exactly the Hub's origin as its only rule.
        val seedsToken = { page.scripts.any { (script, rules) -> "stub-token-0001" in script && rules == listOf(origin) } }
        assertTrue(seedsToken())

        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Attention", substring = true).performClick()
        compose.onAllNodesWithText("Resume").onFirst().performClick()
        waitFor("Chat · server web UI")
        settle(4)
        val (_, path) = vm.chatTarget.value!!
        // The resumed item's agent and session vary, so only the path's shape is checked, then the
        // full URL as origin plus path.
        assertTrue(path, Regex("/work/node/\\w+/chat/\\d+").matches(path))
        assertEquals(origin + path, loaded())

        // Once the token is forgotten, the chat loads without it and the script that seeded it is gone.
        compose.onNodeWithContentDescription("Back").performClick()
        // System back leaves Attention for home, where Settings is reached.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Forget").performClick()
        // Forget removes the stored token; the source line then reads "Hub · no token".
        waitFor("Hub · no token")
        deliverTap()
        settle(2)
        assertEquals("${hub.url}/node/atlas/chat/3", loaded())
        // Reloading the same deep link no longer seeds the token.
        assertFalse(seedsToken())
    }

    @Test
    fun keepsNavigationInsideTheMountWithBackReloadAndRecovery(): Unit = StubServer.hub().use { hub ->
        openNewChat(hub)
        val view = webView()!!
        val client = shadowOf(view).webViewClient
        val origin = origin(hub.url)
        // A link inside the mount stays in the WebView (false); an https link outside it is handed
        // to an external activity (true).
        assertFalse(client.shouldOverrideUrlLoading(view, link("$origin/work/node/atlas/chat/2")))
        assertTrue(client.shouldOverrideUrlLoading(view, link("https://example.org/paper")))
        assertEquals("https://example.org/paper", shadowOf(app).nextStartedActivity.dataString)
        // Plain http, javascript: and intent: links are all consumed, and none starts an activity,
        // as the null check below confirms.
        for (blocked in listOf("http://example.org/", "javascript:alert(1)", "intent://x#Intent;end")) {
            assertTrue(blocked, client.shouldOverrideUrlLoading(view, link(blocked)))
        }
        // A subframe load is not overridden even off the mount.
        assertFalse(client.shouldOverrideUrlLoading(view, link("https://example.org/frame", mainFrame = false)))
        assertNull(shadowOf(app).nextStartedActivity)

        // In-page navigation becomes the chat target; leaving the mount is stopped.
        view.loadUrl("$origin/work/node/atlas/chat/5")
        // doUpdateVisitedHistory turns the in-page navigation into the view model's chat target.
        client.doUpdateVisitedHistory(view, loaded(), false)
        settle(2)
        assertEquals("/work/node/atlas/chat/5", vm.chatTarget.value!!.second)
        // A page start outside the mount blanks the view and shows the error; Retry reloads the
        // last chat target.
        client.onPageStarted(view, "$origin/elsewhere", null)
        waitFor("Navigation left the configured source mount")
        assertEquals("about:blank", loaded())
        compose.onNodeWithText("Retry").performClick()
        settle(2)
        assertEquals("$origin/work/node/atlas/chat/5", loaded())

        // Renderer deaths: three are recovered with a fresh WebView, the fourth waits for Reload.
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Each call uses the current WebView, since a recovery replaces the view and its client.
        repeat(4) { shadowOf(webView()!!).webViewClient.onRenderProcessGone(webView(), gone) }
        waitFor("Reload to try again")
        // Reload brings back the last chat target.
        compose.onNodeWithContentDescription("Reload").performClick()
        settle(2)
        assertEquals("$origin/work/node/atlas/chat/5", loaded())

        // With history available Back goes back inside the WebView; without it Back leaves the
        // chat for home.
        shadowOf(webView()!!).setCanGoBack(true)
        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, shadowOf(webView()!!).goBackInvocations)
        shadowOf(webView()!!).setCanGoBack(false)
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Attention ·")
    }

    @Test
    fun devicePageBridgeOnlyWhenSharedAnswersToolsIntoListen(): Unit = StubServer.hub().use { hub ->
        openNewChat(hub)
        val origin = origin(hub.url)
        // A tool call with id "name-1" and the arguments JSON quoted as a string.
        val call = { name: String, args: String -> """{"id":"$name-1","name":"$name","arguments":${org.json.JSONObject.quote(args)}}""" }
        // Before sharing is turned on the bridge gives no reply, even from the Hub's origin.
        assertNull(page.post("mivoraDeviceTools", origin, call("ping", "{}")))

        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        // Both switches are needed, the general one and the per-source one; the new chat picks
        // them up.
        switch("Share device tools with chats")
        switch("Device tools for")
        compose.onNodeWithContentDescription("Back").performClick()
        newChat()

        // A post from another origin gets no reply even with sharing on.
        assertNull(page.post("mivoraDeviceTools", "http://127.0.0.2:1", call("ping", "{}")))
        page.post("mivoraDeviceTools", origin, call("device_info", "{}"))
        settle(2)
        // The reply reaches the page as evaluated JavaScript carrying the call id and the result.
        val reply = shadowOf(webView()!!).lastEvaluatedJavascript
        assertTrue(reply, "device_info-1" in reply && "app_version" in reply)
        // media_add queues two of the Hub's episodes, which Listen's Up next must later show.
        page.post("mivoraDeviceTools", origin, call("media_add", """{"items":[{"url":"${hub.url}/media/episode-2.wav","title":"Episode two"},{"url":"${hub.url}/media/episode-3.wav","title":"Episode three"}]}"""))
        settle(2)
        assertTrue(shadowOf(webView()!!).lastEvaluatedJavascript.let { "Episode two" in it && "Episode three" in it })

        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Listen").performClick()
        waitFor("Up next")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Episode two"))
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Episode three"))
    }

    /** Delivers the live-voice shortcut's intent to the running MainActivity. */
    private fun liveVoice() {
        // The launching intent is put back after delivery, so the activity scenario keeps tracking
        // the activity by it.
        val launch = compose.activity.intent
        compose.runOnUiThread {
            // A copy of the launch intent whose action is ACTION_LIVE_VOICE.
            ReflectionHelpers.callInstanceMethod<Unit>(compose.activity, "onNewIntent", ClassParameter.from(Intent::class.java, Intent(launch).setAction(MainActivity.ACTION_LIVE_VOICE)))
            compose.activity.intent = launch
        }
        settle(4)
    }

    /** Answers Android's permission dialog, once the activity has asked for [permission]. */
    private fun answer(permission: String, grant: Boolean) {
        settle(2)
        // Waits until this one permission was the last asked for, as the activity asks for them
        // one at a time.
        compose.waitUntil(10_000) { shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.toList() == listOf(permission) }
        val asked = shadowOf(compose.activity).lastRequestedPermission
        // Granted on the application's shadow before dispatch, so later permission checks see it.
        if (grant) shadowOf(app).grantPermissions(permission)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        // Feeds the answer back as the activity result for the asked request code.
        compose.runOnUiThread { shadowOf(compose.activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data) }
    }

    @Test
    fun captureAsksForEachPermissionStartsTheCallHangUpEndsItAndTheShortcutStartsVoice(): Unit = StubServer.hub().use { hub ->
        // With no server saved, the shortcut only opens the app: the request is not kept for the first server.
        waitFor("No sources yet")
        // No source is saved yet, so the shortcut is dropped; after adding one, chatTarget stays
        // null.
        liveVoice()
        addSource(hub.url, "stub-token-0001")
        waitFor("Atlas")
        settle(4)
        assertNull(vm.chatTarget.value)
        newChat()
        val origin = origin(hub.url)
        val chrome = shadowOf(webView()!!).webChromeClient
        // A request from a different origin is denied without a prompt.
        val stranger = Capture("http://127.0.0.2:9/", arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(stranger)
        assertTrue(stranger.denied)

        // Microphone and camera: Android is asked for one, then the other; a refused camera denies the page.
        val both = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val refused = Capture("$origin/", both)
        chrome.onPermissionRequest(refused)
        waitFor("Allow microphone and camera?")
        compose.onNodeWithText("Allow").performClick()
        answer(Manifest.permission.RECORD_AUDIO, grant = true)
        // Microphone granted, camera refused: the page's request is denied as a whole.
        answer(Manifest.permission.CAMERA, grant = false)
        settle(2)
        assertTrue(refused.denied)
        val granted = Capture("$origin/", both)
        chrome.onPermissionRequest(granted)
        waitFor("Allow microphone and camera?")
        compose.onNodeWithText("Allow").performClick()
        // Only the camera is asked for this time, since the microphone is already granted.
        answer(Manifest.permission.CAMERA, grant = true)
        settle(2)
        assertEquals(both.toList(), granted.granted)

        val mic = Capture("$origin/", arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        // With the microphone already granted, Allow grants audio without an Android dialog.
        chrome.onPermissionRequest(mic)
        waitFor("Allow microphone?")
        compose.onNodeWithText("Allow").performClick()
        settle(2)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), mic.granted)

        // The page reports its capture; the call service runs and its Hang-up ends the call.
        page.post("mivoraCapture", origin, "start")
        waitFor("Task is running")
        // Pulls started-service intents until LiveCallService's; first fails if it was never
        // started.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == LiveCallService::class.java.name }
        // Robolectric does not run a started service, so it is built from the captured intent and
        // its start command run.
        val service = Robolectric.buildService(LiveCallService::class.java, started).create().startCommand(0, 1).get()
        val hangUp = shadowOf(service).lastForegroundNotification.actions.single { it.title == "Hang up" }.actionIntent
        // The Hang up action's intent is run the same way, as a second start.
        val hungUp = Robolectric.buildService(LiveCallService::class.java, shadowOf(hangUp).savedIntent).create().startCommand(0, 2).get()
        settle(2)
        assertTrue(shadowOf(hungUp).isStoppedBySelf)
        // Hang up calls into the page with HangUp(false).
        assertTrue(shadowOf(webView()!!).lastEvaluatedJavascript.contains("HangUp(false)"))
        page.post("mivoraCapture", origin, "stop")
        settle(2)
        // The stop message stops the service and removes the running-task banner.
        assertTrue(generateSequence { shadowOf(app).nextStoppedService }.any { it.component?.className == LiveCallService::class.java.name })
        assertTrue(compose.onAllNodesWithText("Task is running", substring = true).fetchSemanticsNodes().isEmpty())

        // The shortcut while another screen shows: the loaded chat is shown and given the start script.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Attention ·")
        liveVoice()
        waitFor("Chat · server web UI")
        // The start script is evaluated in the already loaded chat.
        assertEquals(VoiceLaunch.start, shadowOf(webView()!!).lastEvaluatedJavascript)

        // At a cold start: the voice launch waits for the chat's page to load.
        compose.activityRule.scenario.close()
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_LIVE_VOICE)).use { scenario ->
            waitFor("Chat · server web UI", 15_000)
            settle(4)
            scenario.onActivity { activity ->
                val view = webView(activity.window.decorView)!!
                // The start script has not run before the page finishes; onPageFinished triggers
                // it.
                assertNotEquals(VoiceLaunch.start, shadowOf(view).lastEvaluatedJavascript)
                shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl)
                assertEquals(VoiceLaunch.start, shadowOf(view).lastEvaluatedJavascript)
            }
        }
    }

    @Test
    fun captureAndVoiceRules() {
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        // Capture allowed, same origin and known resources prompt; a trailing slash on the page
        // origin still matches.
        assertEquals(PROMPT, MediaCapturePolicy.decide(true, "https://h:8/", "https://h:8", listOf(audio, video)))
        // false as the first argument denies.
        assertEquals(DENY, MediaCapturePolicy.decide(false, "https://h:8/", "https://h:8", listOf(audio)))
        // A different host denies.
        assertEquals(DENY, MediaCapturePolicy.decide(true, "https://evil:8/", "https://h:8", listOf(audio)))
        // A resource other than audio or video, or none at all, denies.
        assertEquals(DENY, MediaCapturePolicy.decide(true, "https://h:8", "https://h:8", listOf(PermissionRequest.RESOURCE_MIDI_SYSEX)))
        assertEquals(DENY, MediaCapturePolicy.decide(true, "https://h:8", "https://h:8", emptyList()))
        // Audio maps to RECORD_AUDIO and video to CAMERA, in request order.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), MediaCapturePolicy.androidPermissions(listOf(audio, video)))
        // unquote strips JSON string quotes and escapes; a bare null stays the text "null" and a
        // missing value becomes empty.
        assertEquals("active", VoiceLaunch.unquote("\"active\""))
        assertEquals("say \"hi\"", VoiceLaunch.unquote("\"say \\\"hi\\\"\""))
        assertEquals("null", VoiceLaunch.unquote("null"))
        assertEquals("", VoiceLaunch.unquote(null))
    }
}
