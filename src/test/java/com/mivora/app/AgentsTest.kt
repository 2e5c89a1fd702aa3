/*
 * Drives the agents home, per-agent history and Attention screens under Robolectric against
 * StubServer processes acting as a Hub and a direct node. It checks both what the screens show and
 * what each server recorded, read back through its /_stub/state endpoint. Tests add sources with
 * AppTest.addSource and STUB_TOKEN, then find rows by text, scrolling the first scrollable
 * container when a row may be off screen. The AppViewModel is taken from the activity to read the
 * saved connections and the chat target. AgentsRulesTest checks relativeTime, the attention badge
 * and acknowledge rules, and how SourceApi keeps chat paths inside the mount.
 */
package com.mivora.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivora.app.data.Connection
import com.mivora.app.data.ServerKind
import com.mivora.app.model.AttentionItem
import com.mivora.app.model.AttentionSnapshot
import com.mivora.app.model.ServerRole
import com.mivora.app.net.SourceApi
import com.mivora.app.ui.AppViewModel
import com.mivora.app.ui.ProbeResult
import com.mivora.app.ui.relativeTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Token given with every source these tests add; ChatTest passes the same literal when it adds the
 * Hub.
 */
private const val STUB_TOKEN = "stub-token-0001"
// A tall screen keeps two sources' rows composed; not for tests with a text field in a dialog,
// which never gets idle with a set size (Robolectric #8460).
private const val TALL = "w400dp-h1400dp"

/** The stand-in's in-memory state (`GET /_stub/state`). */
private fun StubServer.state(): JsonObject =
    Json.parseToJsonElement(url.toHttpUrl().resolve("/_stub/state")!!.toUrl().readText()).jsonObject

/** One session of the stand-in: a Hub node's ([node] = its id) or the direct node's (null). */
private fun JsonObject.session(node: String?, id: String): JsonObject {
    // A direct node's state has one "node" object, a Hub's has a "nodes" array searched by id;
    // first throws when no node or session matches, which fails the test.
    val store = if (node == null) getValue("node").jsonObject
    else getValue("nodes").jsonArray.map { it.jsonObject }.first { it["id"]!!.jsonPrimitive.content == node }
    return store.getValue("sessions").jsonArray.map { it.jsonObject }.first { it["id"]!!.jsonPrimitive.content == id }
}

/**
 * Reads a field as its raw string content, so booleans and numbers are compared as strings such as
 * "true" or "7".
 */
private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

@RunWith(AndroidJUnit4::class)
class AgentsTest : AppTest() {
    /**
     * A getter, so each use asks the provider for the activity's AppViewModel; the same activity
     * yields the same instance.
     */
    private val vm get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    /**
     * Acts on the first of possibly several nodes with exactly this text, since a title can show
     * in more than one place.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()
    private fun longPress(text: String) = compose.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }
    private fun scrollTo(text: String) = scrollTo(hasText(text))
    /**
     * Scrolls the first scrollable node until a node matching matcher is composed, and throws when
     * none matches.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(matcher)
    /**
     * True only if the text can be scrolled into view; used with until to poll for rows that
     * appear after network work.
     */
    private fun listed(text: String) = runCatching { scrollTo(text) }.isSuccess
    /**
     * Unlike listed, this matches substrings and does not scroll, so it only sees nodes already
     * composed.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun back() = compose.onNodeWithContentDescription("Back").performClick() // leaves the chat
    /**
     * Polls check for up to ten seconds and fails the test if it never holds.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { check() }

    /**
     * use closes both servers even when block throws; the Hub is added first, which the attention
     * test relies on when it reads connections.first().
     */
    private fun withHubAndNode(block: (StubServer, StubServer) -> Unit) = StubServer.hub().use { hub ->
        StubServer.node().use { node ->
            addSource(hub.url, STUB_TOKEN)
            addSource(node.url, STUB_TOKEN)
            block(hub, node)
        }
    }

    @Test
    @Config(qualifiers = TALL)
    fun homeListsEachServersAgentsWithCountsAndBadge() = withHubAndNode { _, _ ->
        waitFor("Attention · 7")
        // Each row must carry the agent's name, status line, "1 needs input" and its unseen count
        // on one node, since the matchers are joined with and. The 3 needing input plus 1 + 1 + 2
        // unseen give the header's 7.
        for ((agent, line, unseen) in listOf(
            Triple("Atlas", "Online · 0.9.3 · 11 sessions", "1 unseen"),
            Triple("Borealis", "Online · 0.9.2 · 3 sessions", "1 unseen"),
            Triple("solo", "Online · 0.9.3 · 36 sessions", "2 unseen"),
        )) until { runCatching { scrollTo(hasText(agent) and hasText(line) and hasText("1 needs input") and hasText(unseen)) }.isSuccess }
    }

    @Test
    fun aServerThatFailsShowsItsErrorWithRetry() {
        // Starts a Hub only to learn a free URL, then closes it so the saved address refuses
        // connections.
        val url = StubServer.hub().use { it.url }
        Thread.sleep(300) // the stand-in's process ends
        // Saved straight through the view model, because the Add screen's Save runs detect first
        // and that could not reach a closed server.
        compose.runOnUiThread { vm.addConnection("Gone", ProbeResult(url.toHttpUrl(), ServerRole.HUB), STUB_TOKEN) }
        waitFor("Could not load this source")
        // A new Hub on the same port and mount, so Retry on the saved connection reaches it.
        StubServer("stubs/agent_server.py", "--role", "hub", "--port", "${url.toHttpUrl().port}", "--mount", "/work").use {
            click("Retry")
            waitFor("Atlas")
            assertFalse(shows("Could not load this source"))
        }
    }

    @Test
    fun agentHistoryPagesSearchesPinsMovesRenamesAndArchives() = StubServer.hub().use { hub ->
        addSource(hub.url, STUB_TOKEN)
        // The first page of Atlas's history stops short of "Log review 32", which appears only
        // after Load more.
        click("Atlas")
        until { listed("Load more") }
        assertFalse(listed("Log review 32"))
        scrollTo("Load more")
        click("Load more")
        until { listed("Log review 32") }
        scrollTo("Search conversations")

        // The hits replace the history until Clear is clicked.
        compose.onNodeWithText("Search conversations").performTextInput("garden")
        click("Search")
        waitFor("1 matches")
        assertTrue(shows("Plan the garden irrigation"))
        click("Clear")

        // Long-presses a row, picks a menu action and waits for the confirmation text.
        fun act(title: String, action: String, result: String) {
            scrollTo(title)
            longPress(title)
            click(action)
            until { listed(result) }
        }
        // Reads one Atlas session from the Hub's recorded state, so each action is checked against
        // what the server stored.
        fun atlas(id: String) = hub.state().session("atlas", id)
        until { listed("Fix the backup script") } // the history comes back in place of the hits
        longPress("Fix the backup script")
        click("Pin")
        until { runCatching { scrollTo(hasText("Fix the backup script") and hasText("Pinned")) }.isSuccess }
        assertEquals("true", atlas("atlas-2").text("pinned"))
        act("Fix the backup script", "Move up", "Pinned order saved")
        // After Move up, the three pinned sessions hold pin orders 1, 2 and 3 in the listed order.
        assertEquals(listOf("1", "2", "3"), listOf("atlas-1", "atlas-2", "atlas-4").map { atlas(it).text("pin_order") })
        act("Plan the garden irrigation", "Unpin", "Unpinned")
        assertEquals("false", atlas("atlas-1").text("pinned"))

        scrollTo("Fix the backup script")
        longPress("Fix the backup script")
        click("Rename")
        // Matches the editable field holding the old title, since the row behind the dialog shows
        // the same text.
        compose.onNode(hasSetTextAction() and hasText("Fix the backup script")).performTextReplacement("Fix the nightly backup")
        click("Save")
        until { listed("Renamed") }
        assertEquals("Fix the nightly backup", atlas("atlas-2").text("long_title"))
        until { listed("Fix the nightly backup") }

        act("Draft the newsletter", "Archive", "Archived")
        assertEquals("true", atlas("atlas-4").text("archived"))
        // An archived session leaves the list, so this waits until its row can no longer be
        // scrolled to.
        until { !listed("Draft the newsletter") }
    }

    @Test
    @Config(qualifiers = TALL)
    fun openingAConversationOrANewChatGoesThroughOpenChat() = StubServer.hub().use { hub ->
        addSource(hub.url, STUB_TOKEN)
        waitFor("Borealis")
        // single fails unless exactly one connection is saved; its id is paired with the path in
        // chatTarget.
        val id = vm.connections.single().id
        // Index 1 is the second agent's button, Borealis, as the expected path shows.
        compose.onAllNodesWithContentDescription("New chat")[1].performClick()
        assertEquals(id to "/work/node/borealis/", vm.chatTarget.value)
        back()
        click("Atlas")
        waitFor("Summarise the weekly report")
        click("Summarise the weekly report")
        // A listed conversation targets its chat path under the mount; New conversation below
        // targets the agent's root.
        assertEquals(id to "/work/node/atlas/chat/3", vm.chatTarget.value)
        back()
        click("New conversation")
        assertEquals(id to "/work/node/atlas/", vm.chatTarget.value)
    }

    @Test
    @Config(qualifiers = TALL)
    fun attentionListsEveryServerAcknowledgesOneAndResumes() = withHubAndNode { hub, _ ->
        click("Attention · 7")
        // The counts cover both servers: 3 needing input and 4 unseen are the sums of the home
        // rows.
        waitFor("2 running")
        assertTrue(shows("3 needs input") && shows("4 unseen"))
        assertTrue(listed("Compare phone plans") && listed("Summarise the weekly report"))
        compose.onAllNodesWithText("Mark seen").onFirst().performClick() // the Hub's unseen atlas-3 (its others have none)
        until { listed("3 unseen") }
        // Acknowledging stores the item's sequence as seen_through_seq on the server and drops the
        // item from the list.
        assertEquals("7", hub.state().session("atlas", "atlas-3").text("seen_through_seq"))
        assertFalse(listed("Summarise the weekly report"))
        scrollTo("Fix the backup script")
        click("Resume")
        // Resume pairs the Hub's connection, the first one added, with the session's chat path.
        assertEquals(vm.connections.first().id to "/work/node/atlas/chat/2", vm.chatTarget.value)
    }

    @Test
    @Config(qualifiers = TALL)
    fun summaryAcknowledgesEveryServersUnseenItems() = withHubAndNode { hub, node ->
        click("Attention · 7")
        waitFor("4 unseen")
        click("Summary")
        // Summary acknowledges all four unseen items across both servers, as each session's
        // recorded state confirms below.
        waitFor("Acknowledged 4 unseen results")
        waitFor("0 unseen")
        assertEquals("7", hub.state().session("atlas", "atlas-3").text("seen_through_seq"))
        assertEquals("2", hub.state().session("borealis", "borealis-1").text("seen_through_seq"))
        // The direct node's sessions are looked up with a null node.
        assertEquals(listOf("5", "2"), listOf("solo-3", "solo-4").map { node.state().session(null, it).text("seen_through_seq") })
        // System back leaves Attention; the header then reads 7 − 4 = 3, only the items still
        // needing input.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Attention · 3")
    }
}

/** The rules the Agents and Attention screens rest on. */
// Under Robolectric too: a plain JVM test that loads Kotlin's platform checks breaks later Robolectric tests.
@RunWith(AndroidJUnit4::class)
class AgentsRulesTest {
    @Test
    fun relativeTimeTakesSecondsOrMillisAndBadgeCountsInputAndUnseen() {
        val now = System.currentTimeMillis()
        assertEquals("", relativeTime(null))
        assertEquals("5 min ago", relativeTime(now - 5 * 60_000))
        // The same moment given in seconds also reads "5 min ago", so relativeTime accepts both
        // units.
        assertEquals("5 min ago", relativeTime(now / 1000 - 5 * 60))
        assertEquals("3 h ago", relativeTime(now - 3 * 3_600_000))
        assertEquals("2 d ago", relativeTime(now - 2 * 86_400_000))
        // A time in the future reads "just now" rather than a negative age.
        assertEquals("just now", relativeTime(now + 60_000))
        // The badge adds inputRequired and unseen, 2 + 3 = 5, leaving running out.
        assertEquals(5, AttentionSnapshot(running = 4, inputRequired = 2, unseen = 3).badge)
        val item = AttentionItem("c", "C", null, "C", "s", 1, "store", "t", null, "unseen", 3, null)
        assertTrue(item.canAcknowledge)
        // With a null store instance id or an attention sequence of 0, canAcknowledge is false.
        assertFalse(item.copy(storeInstanceId = null).canAcknowledge)
        assertFalse(item.copy(attentionSeq = 0).canAcknowledge)
    }

    @Test
    fun chatPathsStayInsideTheMount() {
        // The connection's URL carries the mount /work, which every built path starts with.
        val api = SourceApi(Connection("c", "Hub", ServerKind.HUB, "http://127.0.0.1:9/work"), null)
        // A nonzero sequence resumes by number; 0 falls back to the session id.
        assertEquals("/work/chat/7", api.resumePath("abc", 7))
        assertEquals("/work/chat/abc", api.resumePath("abc", 0))
        assertEquals("/work/", api.mountRoot())
        assertEquals("http://127.0.0.1:9/work/node/a/chat/1", api.chatUrl("/work/node/a/chat/1").toString())
        // "/workshop" shares "/work" as text but lies outside the mount, so chatUrl returns null,
        // as for any other path.
        assertNull(api.chatUrl("/workshop/chat/1"))
        assertNull(api.chatUrl("/other/chat/1"))
    }
}
