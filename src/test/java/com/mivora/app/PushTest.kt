/*
 * Runs push end to end through MainActivity against StubServer's hub and relay. subscribe switches
 * notifications on in Settings, saves the relay address, attaches the route in PushCenter and
 * calls PushHandler's subscribe off the test thread, returning the subscription JSON.
 * runStreamService creates the PushStreamService the app asked Android to start. push seals a
 * payload with the subscription's keys, posts it to the endpoint and waits until the relay's ack
 * count grows by one. Tests then read the relay's state endpoint and the shadow
 * NotificationManager to check registration, dedupe, mount filtering and where a tapped alert
 * leads.
 */
package com.mivora.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivora.app.data.ServerAddress
import com.mivora.app.push.PushCenter
import com.mivora.app.push.PushCrypto
import com.mivora.app.push.PushHandler
import com.mivora.app.push.PushNotifications
import com.mivora.app.push.PushStreamService
import com.mivora.app.ui.AppViewModel
import java.util.concurrent.CompletableFuture
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Push from MainActivity against the stand-in relay and agent server. The page's part (subscribe)
 * is played by calling the push handler as the root wires it; the host's part by creating the
 * stream service the app asked Android to start.
 */
@RunWith(AndroidJUnit4::class)
class PushTest : AppTest() {
    private val hub = StubServer.hub()
    private val relay = StubServer.relay()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val http = OkHttpClient()
    /**
     * Set only by runStreamService and destroyed in close, so it stays null in tests that never
     * start the stream.
     */
    private var service: ServiceController<PushStreamService>? = null
    /**
     * A getter, so every read looks up the view model of the current activity.
     */
    private val vm get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    // PushCenter is a process singleton: before the app starts, drop the application and stores an
    // earlier test left in it.
    @get:Rule(order = -2)
    val freshPush = object : ExternalResource() {
        // Order -2 places this rule outside rules with a higher order, so its before() runs ahead
        // of theirs.
        override fun before() {
            PushCenter.initialized = false
        }
    }

    @After
    fun close() {
        // Destroying the service first stops its stream before the servers it talks to are closed.
        service?.destroy()
        hub.close()
        relay.close()
    }

    /**
     * Reads the relay's registrations map from its test state endpoint; each key maps to one
     * registration object.
     */
    private fun relayState(): JSONObject = http.newCall(Request.Builder().url("${relay.url}/_stub/state").build()).execute()
        .use { JSONObject(it.body!!.string()).getJSONObject("registrations") }

    /**
     * Takes the first registration key, which matches the single subscription each test makes.
     */
    private fun registration() = relayState().let { it.getJSONObject(it.keys().next()) }

    /** Adds the server, turns notifications on with the relay's address, subscribes; returns the subscription. */
    private fun subscribe(): JSONObject {
        // Granted up front, so no notification permission prompt stands between the switch and
        // subscribing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        addSource(hub.url, "stub-token-0001")
        compose.onNodeWithContentDescription("Settings").performClick()
        // The first toggleable node in Settings is the notifications switch, as the status text
        // awaited next confirms.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        waitFor("On: alerts arrive while the relay stream is running.")
        compose.onNodeWithText("Relay address").performTextClearance()
        // A non-local plain-http relay is tried first to see it refused before the real relay
        // address is saved.
        compose.onNodeWithText("Relay address").performTextInput("http://relay.example.com")
        compose.onNodeWithText("Save relay").performClick()
        waitFor("Plain HTTP is only allowed")
        compose.onNodeWithText("Relay address").performTextClearance()
        compose.onNodeWithText("Relay address").performTextInput(relay.url)
        compose.onNodeWithText("Save relay").performClick()
        val c = vm.connections.single()
        // PushCenter keys routes by connection id; the wait ends once this connection's route
        // holds the saved relay.
        compose.waitUntil(5_000) { PushCenter.state.value.routes[c.id]?.relay == relay.url }

        // What PushBridge.install does for the chat page, then the page's subscribe call.
        val url = c.url.toHttpUrl()
        // The route gets the server's origin plus its mount path with a trailing slash, so a mount
        // of /work gives the scope /work/.
        PushCenter.attachRoute(c.id, ServerAddress.origin(url), ServerAddress.mountPath(url) + "/")
        // A fresh key pair's public bytes serve as the application server key; the relay must
        // record exactly this value.
        val vapid = PushCrypto.base64Url(PushCrypto.publicKeyBytes(PushCrypto.generateKeyPair().public))
        val handler = PushHandler(c.id, ServerAddress.origin(url), ServerAddress.mountPath(url) + "/")
        // handle runs on a pool thread so compose.waitUntil can keep advancing the app while the
        // subscribe call completes.
        val reply = CompletableFuture.supplyAsync { handler.handle("subscribe", JSONObject().put("applicationServerKey", vapid).toString()) }
        compose.waitUntil(10_000) { reply.isDone }
        assertEquals(vapid, registration().getString("application_server_key"))
        return JSONObject(reply.get())
    }

    /** Creates the stream service the app started, as Android would. */
    private fun runStreamService() {
        // Pulls started-service intents until one names PushStreamService. The sequence ends at
        // null, and first then throws if none matched.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == PushStreamService::class.java.name }
        // create followed by startCommand(0, 1) runs the lifecycle Android gives a started
        // service, with no flags and start id 1.
        service = Robolectric.buildService(PushStreamService::class.java, started).create().startCommand(0, 1)
    }

    /** Encrypts [payload] for the subscription, posts it to its endpoint and waits until the app acked it. */
    private fun push(subscription: JSONObject, payload: JSONObject) {
        val keys = subscription.getJSONObject("keys")
        val record = PushCrypto.seal(
            payload.toString().toByteArray(),
            PushCrypto.base64UrlDecode(keys.getString("p256dh")),
            PushCrypto.base64UrlDecode(keys.getString("auth")),
        )
        // Counted before posting, so the wait below sees exactly one new ack for this message.
        val acked = registration().getJSONArray("acked").length()
        val request = Request.Builder().url(subscription.getString("endpoint"))
            .header("Content-Encoding", "aes128gcm").header("TTL", "60").post(record.toRequestBody()).build()
        http.newCall(request).execute().use { assertEquals(201, it.code) }
        // Waits on the relay's acked list rather than on a notification, since duplicate and
        // out-of-mount events must be acked too even though they show nothing.
        compose.waitUntil(15_000) { registration().getJSONArray("acked").length() == acked + 1 }
    }

    private fun alerts(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.channelId == PushNotifications.ALERTS }

    /**
     * Title, body, session and creation time are fixed, so only the event id and link vary between
     * pushes.
     */
    private fun event(id: String, url: String) = JSONObject().put("title", "Build finished").put("body", "atlas-1 is done")
        .put("url", url).put("session_id", "atlas-1").put("event_id", id).put("created_at", "2025-01-01T00:00:00Z")

    @Test
    fun switchingOnSubscribesAtTheRelayAndSwitchingOffRetiresIt() {
        val subscription = subscribe()
        assertEquals(true, registration().getBoolean("active"))
        // 65 bytes is an uncompressed P-256 point: one prefix byte plus two 32-byte coordinates.
        assertEquals(65, PushCrypto.base64UrlDecode(subscription.getJSONObject("keys").getString("p256dh")).size)
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        waitFor("Off for this device.")
        // Turning the switch off must make the relay mark the registration inactive.
        compose.waitUntil(10_000) { !registration().getBoolean("active") }
    }

    @Test
    fun aPushShowsOnceAndALinkOutsideTheMountIsDropped() {
        val subscription = subscribe()
        runStreamService()
        push(subscription, event("ev-1", "/work/chat/atlas-1"))
        val shown = alerts().single()
        assertEquals("Build finished", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("atlas-1 is done", shown.extras.getString(Notification.EXTRA_TEXT))
        // The same event id again must leave the single notification untouched; assertSame shows
        // it is the very object, not a re-post.
        push(subscription, event("ev-1", "/work/chat/atlas-1"))
        assertSame(shown, alerts().single())
        // A new event whose link lies outside the /work mount is acked but adds no notification.
        push(subscription, event("ev-2", "/elsewhere/atlas-1"))
        assertSame(shown, alerts().single())
    }

    @Test
    fun tappingTheNotificationOpensThatServersChat() {
        val subscription = subscribe()
        runStreamService()
        push(subscription, event("ev-1", "/work/chat/atlas-1?turn=3"))
        // savedIntent is the Intent inside the notification's PendingIntent, delivered below just
        // as a tap would deliver it.
        val tap = shadowOf(alerts().single().contentIntent).savedIntent
        val launch = compose.activity.intent
        compose.runOnUiThread {
            ReflectionHelpers.callInstanceMethod<Unit>(compose.activity, "onNewIntent", ClassParameter.from(Intent::class.java, tap))
            // The test's ActivityScenario finds its activity by the launch intent that onNewIntent replaced.
            compose.activity.intent = launch
        }
        waitFor("Chat · server web UI")
        // chatTarget pairs the connection id with the link path, query string kept.
        assertEquals(vm.connections.single().id to "/work/chat/atlas-1?turn=3", vm.chatTarget.value)
    }
}
