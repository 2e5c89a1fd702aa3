/*
 * JVM tests under Robolectric that check the rules behind Listen and Music. They cover how
 * `PlaylistStore` parses, saves and imports M3U text, the decisions `DownloadPolicy` makes, how
 * `DownloadCoordinator` reports a scheduler that throws, and how `RangeTransfer` handles each HTTP
 * status from a `StubServer` node. Every test works in the temp directory `dir`.
 */
package com.mivora.app

import com.mivora.app.listen.DownloadConstraints
import com.mivora.app.listen.DownloadCoordinator
import com.mivora.app.listen.DownloadEngine
import com.mivora.app.listen.DownloadLedger
import com.mivora.app.listen.DownloadPolicy
import com.mivora.app.listen.DownloadScheduler
import com.mivora.app.listen.DownloadStatus
import com.mivora.app.listen.DownloadStore
import com.mivora.app.listen.ListenItem
import com.mivora.app.listen.ListenStore
import org.junit.runner.RunWith
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivora.app.listen.DownloadPreferences
import com.mivora.app.listen.DownloadStep
import com.mivora.app.listen.PartialMeta
import com.mivora.app.listen.RangeTransfer
import com.mivora.app.music.ImportReport
import com.mivora.app.music.PlaylistStore
import java.io.File
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.nio.file.Files
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules Listen and Music rest on: M3U parsing and naming, download policy, and ranged transfers against the stand-in. */
// Under Robolectric too: a plain JVM test that loads Kotlin's platform checks breaks later Robolectric tests.
@RunWith(AndroidJUnit4::class)
class ListenRulesTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own empty directory.
     * The file listing in the playlist test depends on that.
     */
    private val dir = Files.createTempDirectory("listen-rules").toFile()

    @Test
    fun playlistsParseAndAreNamedBySlug() {
        // In this example, the id " My List! " becomes "my-list" and the name comes from
        // `#PLAYLIST`. `#EXTINF:185.5` becomes 185,500 ms and "Band - Song One" splits into artist
        // and title. The blank line is skipped. The entry with no `#EXTINF` takes its title from
        // the last URL segment without the query, with an empty artist and 0 ms.
        val parsed = PlaylistStore.parse(" My List! ", "#EXTM3U\n#PLAYLIST:Road Trip\n#EXTINF:185.5,Band - Song One\nhttp://h/one.mp3\n\nhttp://h/two.mp3?x=1\n")
        assertEquals("my-list", parsed.id)
        assertEquals("Road Trip", parsed.name)
        assertEquals(listOf("two.mp3" to "", "Song One" to "Band", 185_500L to 0L), parsed.entries.let { (a, b) ->
            listOf(b.title to b.artist, a.title to a.artist, a.durationMs to b.durationMs) })
        val store = PlaylistStore(dir)
        store.save(parsed.copy(name = "Another Name"))
        // The file is named after the id, not the changed name.
        assertEquals(listOf("my-list.m3u"), dir.list()!!.toList())
        assertEquals(parsed.entries.map { it.location to it.title }, store.list().single().entries.map { it.location to it.title })
        // Without a #PLAYLIST name each import gets its own name; nothing playable saves nothing.
        assertEquals(ImportReport(1, 1), store.importM3u("https://h/a.mp3\nlocal/b.mp3\n"))
        assertEquals(ImportReport(1, 0), store.importM3u("https://h/c.mp3\n"))
        assertEquals(ImportReport(0, 2), store.importM3u("a.mp3\n/sdcard/b.mp3\n"))
        // The names are sorted because the order `list()` returns is not checked. The numbered
        // names follow import order.
        assertEquals(listOf("Another Name", "Imported 1", "Imported 2"), store.list().map { it.name }.sorted())
    }

    @Test
    fun downloadPolicyDecides() {
        assertTrue(DownloadPolicy.constraintsFor(DownloadPreferences(allowMetered = false)).unmetered)
        assertFalse(DownloadPolicy.constraintsFor(DownloadPreferences(allowMetered = true)).unmetered)
        // Pausing gives RETRY whatever the failure count.
        assertEquals(DownloadStep.RETRY, DownloadPolicy.step(paused = true, failures = 99))
        assertEquals(DownloadStep.GIVE_UP, DownloadPolicy.step(paused = false, failures = DownloadPolicy.MAX_ATTEMPTS))
        // The waits are 10 s for the first attempt, 40 s for the third and 1,800 s for the ninth.
        assertEquals(listOf(10L, 40L, 1_800L), listOf(1, 3, 9).map(DownloadPolicy::backoffSeconds))
        // A file of zero bytes never counts as complete.
        assertFalse(DownloadPolicy.canMarkComplete(0, 0))
        assertTrue(DownloadPolicy.canMarkComplete(5, 5))
        // The check fails because 60 required plus a 100 reserve is 160, which exceeds the 150
        // available.
        assertFalse(DownloadPolicy.hasSpace(availableBytes = 150, requiredBytes = 60, reserveBytes = 100))
        // Both "/" and "?" become "_", and ".audio" is appended.
        assertEquals("a_b_.audio", DownloadPolicy.fileNameFor("a/b?"))
    }

    @Test
    fun aDownloadTheSchedulerRefusesEndsFailed() {
        val downloads = DownloadStore.open(dir)
        // This scheduler throws on enqueue, so the request can never be queued.
        val refusing = object : DownloadScheduler {
            override fun enqueue(itemId: String, constraints: DownloadConstraints) = throw IllegalStateException("WorkManager is not initialized")
            override fun cancel(itemId: String) = Unit
            override fun cancelAll() = Unit
        }
        val engine = DownloadEngine(RangeTransfer(OkHttpClient()), dir, downloads, DownloadLedger(File(dir, "ledger.json")))
        val done = CompletableFuture<Boolean>()
        DownloadCoordinator(ListenStore(dir), downloads, engine, refusing).request(ListenItem("a", "http://h/a.mp3", "A")) { done.complete(it) }
        // `get` throws `TimeoutException` if no result arrives within 10 s. Otherwise the callback
        // must report `false`.
        assertFalse(done.get(10, TimeUnit.SECONDS))
        assertEquals(DownloadStatus.FAILED, downloads.record("a")!!.status)
    }

    @Test
    fun rangedTransfersHandleEachStatus() = StubServer.node().use { node ->
        val origin = node.url.removeSuffix("/work")
        val url = "$origin/echo-cookie"
        val whole = URL(url).openStream().use { it.readBytes() }
        val transfer = RangeTransfer(OkHttpClient())
        val target = File(dir, "a.audio")
        // With no file on disk, the fetch gets a full 200 response.
        val first = transfer.fetch(url, target)
        assertEquals(200 to true, first.code to first.complete)
        val etag = first.etag
        // Half on disk with its validator: the rest comes as 206 and is appended.
        target.writeBytes(whole.copyOf(1000))
        val resumed = transfer.fetch(url, target)
        assertEquals(206 to true, resumed.code to resumed.complete)
        assertArrayEquals(whole, target.readBytes())
        // A validator the server no longer has: it sends the whole file again.
        target.writeBytes(whole.copyOf(1000))
        // The length is right but the validator is stale.
        PartialMeta.write(target, whole.size.toLong(), "\"gone\"")
        val replaced = transfer.fetch(url, target)
        // The ETag matches the first fetch, so the same file was sent again.
        assertEquals(Triple(200, true, etag), Triple(replaced.code, replaced.complete, replaced.etag))
        assertArrayEquals(whole, target.readBytes())
        // Asking past the end of a complete file: HEAD confirms it.
        val again = transfer.fetch(url, target)
        assertEquals(416 to true, again.code to again.complete)
        // Without the token the server refuses, and the partial stays.
        val media = File(dir, "b.audio").apply { writeBytes(whole.copyOf(10)) }
        // The transfer carries no token, so this path gets a 401.
        val refused = transfer.fetch("${node.url}/media/episode-1.wav", media)
        assertEquals(Triple(401, true, false), Triple(refused.code, refused.unauthorized, refused.complete))
        assertEquals(10L, media.length())
    }
}
