package com.mivora.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.media3.session.MediaController
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.impl.WorkManagerImpl
import com.mivora.app.data.ConnectionStore
import com.mivora.app.listen.ListenItem
import com.mivora.app.listen.PartialMeta
import com.mivora.app.listen.PlayerHub
import com.mivora.app.tools.MediaTools
import java.net.URL
import java.security.MessageDigest
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The Listen screen against the stand-in agent server: playback through the media session, and downloads. */
@RunWith(AndroidJUnit4::class)
class ListenTest : AppTest() {
    private val node = StubServer.node()
    private val origin get() = node.url.removeSuffix("/work")
    private val app get() = compose.activity.application as MivoraApp

    @After fun stop() = node.close()

    /** The controller PlayerHub drives the service's player with. */
    private val player get() = PlayerHub::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(PlayerHub) as MediaController

    /** Steps the clock a little at a time: idling freely would play a file to its end at once (the host's audio sink takes it all). */
    private fun stepUntil(condition: () -> Boolean) {
        repeat(500) { if (condition()) return; Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
        assertTrue(condition())
    }

    /** Waits until a node matching [matcher] is in the screen's list, scrolled into view. */
    private fun show(matcher: SemanticsMatcher) = compose.waitUntil(45_000) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
    }

    private fun tap(text: String) {
        show(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /**
     * The host's part at process start: Robolectric creates no manifest provider up front and keeps
     * library singletons from earlier tests, so androidx.startup runs here afresh and initialises the
     * app's WorkManager as the manifest says; the host's network is connected and validated.
     */
    private fun hostStartsWorkManager() {
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, capabilities)
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")
            .forEach { (owner, field) -> owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    /** An item the stand-in's agent added through the media tools, its server signed in with the token. */
    private fun agentAdds(url: String, title: String): ListenItem {
        addSource(node.url, "stub-token-0001")
        val source = ConnectionStore(app).load().connections.single().id
        val added = MediaTools(app.listenStore, app.downloader) { source }.handle("media_add", JSONObject().put("url", url).put("title", title).toString())
        compose.onNodeWithText("Listen").performClick()
        hostStartsWorkManager()
        return app.listenStore.item(JSONObject(added).getJSONArray("added").getJSONObject(0).getString("id"))!!
    }

    private fun get(url: String): ByteArray = URL(url).openStream().use { it.readBytes() }

    /** The ETag the stand-in gives [name], which is made from its bytes. */
    private fun etagOf(name: String) = JSONObject(String(get("$origin/_stub/state"))).getJSONObject("files").getJSONObject("/work/media/$name").getString("etag")

    private fun openListen() {
        waitFor("Agents")
        compose.onNodeWithText("Listen").performClick()
        waitFor("Nothing playing")
        waitFor("MediaSession connected") // the player drops a play asked before it connects
    }

    private fun addUrl(url: String, title: String, beforeAdd: () -> Unit = {}) {
        compose.onNodeWithContentDescription("Add listen item").performClick()
        compose.onNodeWithText("Audio URL").performTextInput(url)
        compose.onNodeWithText("Title").performTextInput(title)
        beforeAdd()
        compose.onNodeWithText("Add").performClick()
    }

    @Test
    fun addsAUrlAndPlaysItWithControls() {
        openListen()
        // Found before playing; the screen is not redrawn while the clock stands still, so it reads "Play".
        val playPause = compose.onAllNodes(hasClickAction() and (hasContentDescription("Pause") or hasContentDescription("Play"))).onFirst().fetchSemanticsNode()
        addUrl("$origin/echo-cookie", "Echo episode") { compose.mainClock.autoAdvance = false }
        stepUntil { player.isPlaying }
        assertEquals("$origin/echo-cookie", player.currentMediaItem?.localConfiguration?.uri.toString())
        // Tapped at once: a tap through the rule idles the host first, and the player runs on meanwhile,
        // on a busy machine to the item's end.
        playPause.config[SemanticsActions.OnClick].action!!()
        compose.waitUntil(5_000) { !player.playWhenReady }
        compose.mainClock.autoAdvance = true
        compose.onNodeWithContentDescription("Playback position").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.waitUntil(5_000) { player.currentPosition == 10_000L }
        compose.onNodeWithText("-15s").performClick()
        compose.waitUntil(5_000) { player.currentPosition == 0L }
        compose.onNodeWithText("1.5×").performClick()
        compose.waitUntil(5_000) { player.playbackParameters.speed == 1.5f }
        compose.onNodeWithText("Sleep 15m").performClick()
        show(hasText("Sleep timer: 15 min left", substring = true))
        compose.onNodeWithText("Sleep timer", substring = true).performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Sleep timer", substring = true).fetchSemanticsNodes().isEmpty() }
        // The agent's sleep at the item's end replaces a running timer.
        compose.onNodeWithText("Sleep 30m").performClick()
        show(hasText("Sleep timer: 30 min left", substring = true))
        MediaTools(app.listenStore, app.downloader) { null }.handle("media_control", """{"action":"sleep_at_end"}""")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Sleep timer", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun reordersAndRemovesItems() {
        openListen()
        addUrl("$origin/missing/a.wav", "First")
        addUrl("$origin/missing/b.wav", "Second")
        show(hasContentDescription("Move First down in queue"))
        compose.onNodeWithContentDescription("Move First down in queue").performClick()
        compose.waitUntil(5_000) { app.listenStore.items().map { it.title } == listOf("Second", "First") }
        compose.onAllNodesWithContentDescription("Remove").onFirst().performClick()
        compose.waitUntil(5_000) { app.listenStore.items().map { it.title } == listOf("First") }
    }

    @Test
    fun downloadsAnItemOfTheServerWithItsToken() {
        val item = agentAdds("${node.url}/media/episode-1.wav", "Episode one")
        tap("⬇")
        show(hasText("downloaded", substring = true))
        val file = app.downloader.fileFor(item)
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(etagOf("episode-1.wav"), "\"${sha.take(24)}\"")
        // Removing the row removes its download too.
        compose.onNodeWithContentDescription("Remove").performClick()
        compose.waitUntil(5_000) { !file.exists() }
    }

    @Test
    fun resumesAnInterruptedDownload() {
        val item = agentAdds("${node.url}/media/episode-1.wav", "Episode one")
        // An earlier attempt stopped halfway: its bytes and their validator are on disk. (The stand-in
        // serves the same file outside its mount, without a token.)
        val whole = get("$origin/echo-cookie")
        val file = app.downloader.fileFor(item).apply { parentFile!!.mkdirs(); writeBytes(whole.copyOf(whole.size / 2)) }
        PartialMeta.write(file, whole.size.toLong(), etagOf("episode-1.wav"))
        tap("⬇")
        show(hasText("downloaded", substring = true))
        assertArrayEquals(whole, file.readBytes())
    }

    @Test
    fun showsARefusedDownloadAsFailed() {
        openListen()
        hostStartsWorkManager()
        // Added by hand, so no server's credential goes with it.
        addUrl("${node.url}/media/episode-2.wav", "Episode two")
        tap("⬇")
        show(hasText("HTTP 401"))
    }

    @Test
    fun sendsNoCookieAcrossARedirectToAnotherOrigin() = StubServer.node().use { other ->
        val elsewhere = other.url.removeSuffix("/work")
        agentAdds("${node.url}/redirect-out?to=$elsewhere/echo-cookie", "Elsewhere")
        tap("⬇")
        show(hasText("downloaded", substring = true))
        val seen = JSONObject(String(get("$elsewhere/_stub/last-cookie")))
        assertTrue(seen.getInt("requests") > 0)
        assertFalse(seen.getBoolean("received"))
    }
}
