/*
 * Compose UI tests that drive the Hub admin screen against a `StubServer` hub and then read the
 * hub's JSON state through `ids` to check that each action reached the server. Each test calls
 * `manage` first, which adds the hub as a source and opens its admin screen from Manage. The
 * private helpers differ in how they find text: `click` takes the first exact match, `shows` looks
 * only at nodes already on screen, and `listed` scrolls the first scrollable container until a
 * substring match appears.
 */
package com.mivora.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivora.app.ui.AppViewModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The ids of [list] in the stand-in's state, e.g. its nodes or its Hub sessions, in order. */
private fun StubServer.ids(list: String, key: String) =
    Json.parseToJsonElement(url.toHttpUrl().resolve("/_stub/state")!!.toUrl().readText()).jsonObject
        .getValue(list).jsonArray.map { it.jsonObject.getValue(key).jsonPrimitive.content }

@RunWith(AndroidJUnit4::class)
class HubAdminTest : AppTest() {
    /**
     * `onFirst` picks one node when several carry the same text, where `onNodeWithText` would fail
     * on more than one match.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()
    /**
     * `runCatching` turns a failed scroll into `false`, and a successful one leaves the row in
     * view, which is why tests call it right before clicking a row further down.
     */
    private fun listed(text: String) =
        runCatching { compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }.isSuccess
    /**
     * This does not scroll, so it only counts nodes in the current semantics tree.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * It polls `check` for up to 10,000 ms and fails the test on timeout.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { check() }

    /** Adds the Hub [hub] and opens its admin screen from the home's Manage. */
    private fun manage(hub: StubServer) {
        addSource(hub.url, "stub-token-0001")
        waitFor("Atlas")
        click("Manage")
        // The stub hub starts with two nodes, so this count marks the admin screen as loaded.
        waitFor("Nodes · 2")
    }

    @Test
    fun nodesTabTestsAReachableAndAnUnreachableNodeAndAddsOne() = StubServer.hub().use { hub ->
        val gone = StubServer.node().use { it.url }
        StubServer.node().use { other ->
            manage(hub)
            assertTrue(shows("Atlas") && shows("Borealis"))
            click("Add")
            compose.onNodeWithText("Name").performTextInput("Cirrus")
            compose.onNodeWithText("HTTPS mesh URL").performTextInput(gone)
            click("Test")
            waitFor("Test: unreachable")
            // The field is found by its current text and replaced with the live server's URL.
            compose.onNode(hasSetTextAction() and hasText(gone)).performTextReplacement(other.url)
            click("Test")
            waitFor("Test: reachable · 0.9.3")
            click("Save")
            // The id is the lowercased name, "Cirrus" → "cirrus".
            waitFor("Added node cirrus")
            waitFor("Nodes · 3")
            assertTrue(shows("Cirrus"))
            // The new node is appended after the two existing ones.
            assertEquals(listOf("atlas", "borealis", "cirrus"), hub.ids("nodes", "id"))
        }
    }

    @Test
    fun nodesMoveAndAreRemovedAfterConfirming() = StubServer.hub().use { hub ->
        manage(hub)
        // Index 0 is Atlas's row, so moving it down gives the order borealis, atlas.
        compose.onAllNodesWithContentDescription("Move down")[0].performClick()
        waitFor("Node order saved")
        assertEquals(listOf("borealis", "atlas"), hub.ids("nodes", "id"))
        // This compares the rows' top edges in root coordinates, so it checks that the screen
        // order changed as well as the server's.
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Borealis") < top("Atlas"))
        // After the move, index 1 is Atlas's row, which the "Remove Atlas?" prompt confirms.
        compose.onAllNodesWithContentDescription("Remove")[1].performClick()
        waitFor("Remove Atlas?")
        // The row icons carry only content descriptions, so matching by text reaches the dialog's
        // confirm button.
        click("Remove")
        waitFor("Removed atlas") // the refresh inside the removal can show the new count first
        waitFor("Nodes · 1")
        assertEquals(listOf("borealis"), hub.ids("nodes", "id"))
    }

    @Test
    fun delegationsAndSecurityTabsShowTheHub() = StubServer.hub().use { hub ->
        manage(hub)
        waitFor("Delegations · 2")
        click("Delegations · 2")
        waitFor("running")
        assertTrue(shows("completed") && shows("atlas") && shows("borealis"))
        click("Security")
        waitFor("ada@example.test")
        until { listed("YubiKey 5C") } // the passkeys load after the security state
        // Each row is scrolled to, and the row is passed as the assertion message so a failure
        // names the missing row.
        for (row in listOf("Active sessions", "Session id", "hs-token", "Last seen", "Peer", "YubiKey 5C", "Phone passkey", "Sign in with passkey"))
            assertTrue(row, listed(row))
    }

    @Test
    fun revokeOthersAndEndSessionChangeTheHubsSessions() = StubServer.hub().use { hub ->
        manage(hub)
        click("Security")
        waitFor("ada@example.test")
        // This brings the button into view so the click that follows can find it.
        listed("Revoke other sessions")
        click("Revoke other sessions")
        until { listed("Revoked 1 other session") }
        // Only the "hs-token" session remains on the hub after the others are revoked.
        assertEquals(listOf("hs-token"), hub.ids("auth_sessions", "session_id"))
        listed("End session")
        click("End session")
        waitFor("Sign in to this source") // the screen closed; home asks to sign in again
        assertEquals(emptyList<String>(), hub.ids("auth_sessions", "session_id"))
        // The view model is scoped to the activity, so this is the same instance the screen uses.
        val vm = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        val id = vm.connections.single().id
        // Ending the session also clears the stored token and cookie for this connection.
        assertNull(vm.token(id))
        assertNull(vm.sessionCookie(id))
    }
}
