/*
 * Tests adding, editing, removing and signing in to sources through MainActivity against
 * StubServer hubs and direct nodes. It also unit-checks ServerAddress parsing and Discovery's
 * health classification. Helpers drive the UI by visible text, and deliver replays a VIEW intent
 * as the passkey callback into the running activity. Assertions pair on-screen text with
 * AppViewModel's connections and stored tokens. Because the HTTP client does not follow redirects,
 * a test can read the callback URL from a server's Location header.
 */
package com.mivora.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.mivora.app.data.ServerAddress
import com.mivora.app.model.ServerRole
import com.mivora.app.net.Discovery
import com.mivora.app.net.DiscoveryException
import com.mivora.app.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough that home and Settings show every row without scrolling.
@Config(qualifiers = "h800dp")
@RunWith(AndroidJUnit4::class)
class SourcesTest : AppTest() {
    private val token = "stub-token-0001"
    private val http = OkHttpClient.Builder().followRedirects(false).build()
    private val vm get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    private fun get(url: String) = http.newCall(Request.Builder().url(url).build()).execute()
    /**
     * The state path hangs off the server's origin, not its mount, so the mount path is dropped
     * first.
     */
    private fun state(server: StubServer) = get(ServerAddress.origin(server.url.toHttpUrl()) + "/_stub/state").use { it.body!!.string() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Matching only nodes under a dialog skips a button with the same label on the screen behind
     * it.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Waiting for the Notifications row makes sure Settings is showing before the caller goes on.
     */
    private fun settings() = compose.onNodeWithContentDescription("Settings").performClick().also { waitFor("Notifications") }

    /**
     * Hands a VIEW intent to the running MainActivity, as Android does for the callback. The
     * started intent is put back after, since ActivityScenario knows its activity by it.
     */
    private fun deliver(uri: String) = compose.activity.let { activity ->
        compose.runOnUiThread {
            val started = activity.intent
            // Goes through instrumentation on the UI thread, the way the system hands a new intent
            // to an activity that is already running.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            activity.intent = started
        }
    }

    @Test
    fun addsAHubAndADirectNodeAndListsTheirAgents() = StubServer.hub().use { hub ->
        StubServer.node().use { node ->
            addSource(hub.url, token)
            addSource(node.url, token)
            // The hub's agents Atlas and Borealis, the node's agent solo, and each source's label
            // with its address must all show.
            listOf("Atlas", "Borealis", "solo", "Hub · ${hub.url}", "Direct Node · ${node.url}").forEach { waitFor(it) }
            // With a token supplied for both sources, no card offers to paste one.
            compose.onNodeWithText("Paste a token").assertDoesNotExist()
        }
    }

    @Test
    fun refusesAnHttpNonLocalAddressAndAnEmptyOneAndSavesNothing() {
        waitFor("Add a source")
        click("Add a source")
        // A non-local http address is refused, then a blank one gets its own message.
        compose.onNodeWithText("Server address").performTextInput("http://example.com/work")
        click("Save")
        waitFor("Plain HTTP is only allowed for local development hosts")
        compose.onNodeWithText("Server address").performTextReplacement("  ")
        click("Save")
        waitFor("Enter a server address.")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("No sources yet")
        // Neither refused address left a saved connection.
        assertTrue(vm.connections.isEmpty())
    }

    @Test
    fun editingTheAddressRedetectsAndDropsTheOldCredential() = StubServer.node().use { node ->
        StubServer.hub("/team").use { hub ->
            addSource(node.url, token)
            waitFor("solo")
            val old = vm.connections.single()
            settings()
            compose.onNodeWithContentDescription("Edit").performClick()
            compose.onNodeWithText("Server address").performTextReplacement(hub.url)
            click("Save")
            compose.onNodeWithContentDescription("Back").performClick()
            waitFor("Hub · ${hub.url}")
            waitFor("Sign in to this source")
            val now = vm.connections.single()
            // A new address is detected again and gets a new connection id. The old id's token is
            // dropped and the new id has none, so the card asks for sign-in.
            assertTrue(now.id != old.id)
            assertNull(vm.token(old.id))
            assertNull(vm.token(now.id))
            // The node's agent disappears along with the old connection.
            compose.onNodeWithText("solo").assertDoesNotExist()
        }
    }

    @Test
    fun removesAServerAfterTheConfirmDialog() = StubServer.node().use { node ->
        addSource(node.url, token)
        settings()
        compose.onNodeWithContentDescription("Remove").performClick()
        // The confirm title uses the same default name the view model derives from the node's URL.
        waitFor("Remove ${node.url.toHttpUrl().let { vm.defaultSourceName(it) }}?")
        dialogButton("Remove")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("No sources yet")
        assertTrue(vm.connections.isEmpty())
    }

    @Test
    fun aWrongTokenIsRefusedAndTheRightOneSignsIn() = StubServer.node().use { node ->
        // A direct node answers its health check to anyone, so its agent shows, signed out.
        addSource(node.url)
        click("Paste a token")
        compose.onNodeWithText("Token").performTextInput("not-the-token")
        dialogButton("Sign in")
        // The refusal is shown, the source stays signed out, and the wrong token is not stored, as
        // checked next.
        waitFor("failed: authentication required")
        waitFor("Sign in to this source")
        assertNull(vm.token(vm.connections.single().id))
        // The card offers the token again, labelled by whether the refusal reported passkeys.
        compose.onAllNodes(hasClickAction() and (hasText("Paste a token") or hasText("Use a token") or hasText("Sign in"))).onFirst().performClick()
        compose.onNodeWithText("Token").performTextInput(token)
        dialogButton("Sign in")
        // The node's sessions count appears only once the right token is accepted.
        waitFor(" sessions")
        // The earlier refusal message is cleared by the successful sign-in.
        compose.onNodeWithText("failed: authentication required", substring = true).assertDoesNotExist()
        settings()
        waitFor("Direct Node · signed in")
    }

    @Test
    fun signsInWithAPasskeyThroughTheCallback() = StubServer.hub().use { hub ->
        addSource(hub.url)
        waitFor("Sign in with passkey")
        click("Sign in with passkey")
        // The sign-in opens a browser tab as a started activity whose data is the hub's native
        // auth start URL.
        val tab = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        val start = tab.data.toString()
        assertTrue(start, start.startsWith("${hub.url}/auth/native/"))
        // The start URL answers with a redirect; its Location is the app's callback, read without
        // following it.
        val callback = get(start).use { it.header("Location")!! }
        deliver(callback)
        // Completing the sign-in needs a round trip to the hub, hence the longer 15 s wait.
        waitFor("with a passkey", 15_000)
        waitFor("Atlas")
        // The hub's state records a request authenticated by cookie after the passkey sign-in.
        assertTrue(state(hub).contains("\"via\": \"cookie\""))
        // Replaying the used callback is refused because no sign-in is pending any more.
        deliver(callback)
        waitFor("No passkey sign-in was in progress.")
        // A callback for another sign-in than the one in progress is refused.
        compose.runOnUiThread { vm.signInWithPasskey(vm.connections.single(), compose.activity) }
        // The old callback does not belong to the fresh sign-in just started, so it is rejected.
        deliver(callback)
        waitFor("invalid native login response")
    }

    @Test
    fun forgetCredentialsSignsTheServerOutAndSettingsSignsItBackIn() = StubServer.node().use { node ->
        addSource(node.url, token)
        settings()
        waitFor("Direct Node · signed in")
        // Forget drops the stored token but keeps the source, so its agents vanish and it asks for
        // sign-in.
        click("Forget")
        waitFor("Direct Node · no token")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Sign in to this source")
        compose.onNodeWithText("solo").assertDoesNotExist()
        settings()
        click("Sign in")
        compose.onNodeWithText("Token").performTextInput(token)
        dialogButton("Sign in")
        waitFor("Direct Node · signed in")
    }

    @Test
    fun reauthenticateRechecksTheStoredToken() = StubServer.hub().use { hub ->
        addSource(hub.url, token)
        settings()
        click("Re-authenticate")
        settle()
        // With the token still valid, re-checking keeps it.
        waitFor("Hub · signed in")
        // The token's session ends at the server: re-checking finds it refused and drops it.
        val logout = Request.Builder().url("${hub.url}/api/auth/logout").header("Authorization", "Bearer $token")
            .header("Origin", ServerAddress.origin(hub.url.toHttpUrl())).post("{}".toRequestBody()).build()
        http.newCall(logout).execute().close()
        click("Re-authenticate")
        // After the logout, re-checking finds the token refused and drops it.
        waitFor("Hub · no token")
    }

    @Test
    fun addressRules() {
        // parse trims, refuses blank input, plain http to a non-local host and other schemes, and
        // defaults to https when no scheme is given.
        assertNull(ServerAddress.parse(" "))
        assertNull(ServerAddress.parse("http://example.com/work"))
        assertNull(ServerAddress.parse("ftp://example.com"))
        assertEquals("https://hub.example.com/work/", ServerAddress.parse(" hub.example.com/work/ ").toString())
        // Loopback http passes unchanged.
        assertEquals("http://127.0.0.1:8080/w", ServerAddress.parse("http://127.0.0.1:8080/w").toString())
        val server = "https://hub.example.com/work/".toHttpUrl()
        // mountPath drops the trailing slash, and a root mount gives the empty string.
        assertEquals("/work", ServerAddress.mountPath(server))
        assertEquals("", ServerAddress.mountPath("https://h/".toHttpUrl()))
        assertEquals("https://hub.example.com", ServerAddress.origin(server))
        assertEquals("http://127.0.0.1:8080", ServerAddress.origin("http://127.0.0.1:8080/w/".toHttpUrl()))
        // absolute resolves a root-relative path against the server's origin, so the mount is not
        // prefixed twice.
        assertEquals("https://hub.example.com/work/chat/3", ServerAddress.absolute(server, "/work/chat/3").toString())
        listOf("https://hub.example.com/work", "https://hub.example.com/work/chat/1").forEach {
            // The mount itself, with or without a trailing slash, and anything below it lie
            // within.
            assertTrue(it, ServerAddress.isWithinMount(it.toHttpUrl(), server))
        }
        // Refused: a path that only shares the prefix (/workshop), and a different scheme, port or
        // host.
        listOf("https://hub.example.com/workshop", "http://hub.example.com/work/x", "https://hub.example.com:444/work/x", "https://other.example.com/work/x")
            .forEach { assertFalse(it, ServerAddress.isWithinMount(it.toHttpUrl(), server)) }
        // A root mount admits any path on the same origin.
        assertTrue(ServerAddress.isWithinMount("https://h/any/path".toHttpUrl(), "https://h/".toHttpUrl()))
    }

    @Test
    fun discoveryClassifiesHealthAndProbesTheMount() {
        // role hub gives HUB. role node, or an agent field with no role, gives DIRECT_NODE.
        assertEquals(ServerRole.HUB, Discovery.classify("""{"status":"ok","role":"hub"}"""))
        assertEquals(ServerRole.DIRECT_NODE, Discovery.classify("""{"status":"ok","agent":"solo"}"""))
        assertEquals(ServerRole.DIRECT_NODE, Discovery.classify("""{"status":"ok","role":"node"}"""))
        // A status other than ok, an unknown role, an error field, or a body that isn't JSON all
        // throw DiscoveryException.
        listOf("""{"status":"down"}""", """{"status":"ok","role":"relay"}""", """{"status":"ok","error":"x"}""", "<html>").forEach {
            assertTrue(it, runCatching { Discovery.classify(it) }.exceptionOrNull() is DiscoveryException)
        }
        StubServer.hub().use { hub ->
            runBlocking {
                assertEquals(ServerRole.HUB, Discovery.detect("${hub.url}/".toHttpUrl()))
                // Probing the bare origin misses the hub's mount, so detection fails with HTTP 404
                // in its message.
                val wrongMount = runCatching { Discovery.detect(ServerAddress.origin(hub.url.toHttpUrl()).toHttpUrl()) }.exceptionOrNull()
                assertTrue("$wrongMount", wrongMount is DiscoveryException && "HTTP 404" in wrongMount.message!!)
            }
        }
    }
}
