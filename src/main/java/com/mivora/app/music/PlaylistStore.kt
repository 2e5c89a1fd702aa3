package com.mivora.app.music

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Directory of M3U playlists. The store can parse an M3U, atomically write
 * one, list the directory, or delete one.
 *
 * A playlist's id is its slugified file name. Writes go to a temp file in the
 * same directory and are then moved over the target.
 */
class PlaylistStore(private val dir: File) {
    fun ensureDir() {
        if (!dir.exists()) dir.mkdirs()
    }

    private fun fileName(name: String): String =
        name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "playlist" } + ".m3u"

    fun list(): List<Playlist> {
        ensureDir()
        return dir.listFiles { f -> f.isFile && f.name.endsWith(".m3u") }
            ?.sortedBy { it.name.lowercase() }
            ?.mapNotNull { f -> runCatching { parse(f.name.removeSuffix(".m3u"), f.readText()) }.getOrNull() }
            ?: emptyList()
    }

    fun import(name: String, text: String): Playlist {
        ensureDir()
        val p = parse(name, text)
        atomicWrite(File(dir, fileName(name)), export(p))
        return p
    }

    fun save(playlist: Playlist) {
        ensureDir()
        atomicWrite(File(dir, playlist.id + ".m3u"), export(playlist))
    }

    /**
     * Saves the http(s) entries of an M3U document as one playlist named by its `#PLAYLIST:` line,
     * or "Imported N" with the first free N. Other entries cannot be played from here and are skipped.
     */
    fun importM3u(text: String): ImportReport {
        ensureDir()
        val fallback = generateSequence(1) { it + 1 }.map { "Imported $it" }.first { !File(dir, fileName(it)).exists() }
        val parsed = parse(fallback, text)
        val kept = parsed.entries.filter { it.location.startsWith("http://", true) || it.location.startsWith("https://", true) }
        val skipped = parsed.entries.size - kept.size
        if (kept.isEmpty()) return ImportReport(0, skipped)
        save(Playlist(id = fileName(parsed.name).removeSuffix(".m3u"), name = parsed.name, entries = kept))
        return ImportReport(1, skipped)
    }

    fun remove(id: String) {
        ensureDir()
        dir.listFiles { f -> f.name.removeSuffix(".m3u") == id }?.forEach { it.delete() }
    }

    /** Write via a same-directory temp file then an atomic move onto [target]. */
    private fun atomicWrite(target: File, text: String) {
        val tmp = File.createTempFile("playlist-", ".tmp", dir)
        try {
            tmp.outputStream().use { out ->
                out.write(text.toByteArray(Charsets.UTF_8))
                out.fd.sync()
            }
            Files.move(
                tmp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            tmp.delete() // best-effort cleanup if the move did not happen
        }
    }

    companion object {
        fun parse(name: String, text: String): Playlist {
            val entries = mutableListOf<PlaylistEntry>()
            var pendingTitle = ""
            var pendingArtist = ""
            var pendingDuration = 0L
            var declaredName = ""
            text.lineSequence().forEach { raw ->
                val line = raw.trim()
                when {
                    line.isEmpty() -> Unit
                    line.startsWith("#EXTM3U") -> Unit
                    line.startsWith("#PLAYLIST:") -> declaredName = line.removePrefix("#PLAYLIST:").trim()
                    line.startsWith("#EXTINF:") -> {
                        val rest = line.removePrefix("#EXTINF:")
                        val dur = rest.substringBefore(',', "")
                        val meta = rest.substringAfter(',', "")
                        pendingDuration = dur.trim().toDoubleOrNull()?.let { (it * 1000).toLong() } ?: 0
                        // "Artist - Title" is split at the first separator;
                        // otherwise the whole tail is the title.
                        val parts = meta.split(" - ", limit = 2)
                        if (parts.size == 2) {
                            pendingArtist = parts[0].trim()
                            pendingTitle = parts[1].trim()
                        } else {
                            pendingArtist = ""
                            pendingTitle = meta.trim()
                        }
                    }
                    line.startsWith("#") -> Unit // other directives
                    else -> {
                        entries += PlaylistEntry(
                            location = line,
                            title = pendingTitle.ifBlank { line.substringAfterLast('/').substringBefore('?') },
                            artist = pendingArtist,
                            durationMs = pendingDuration,
                        )
                        pendingTitle = ""; pendingArtist = ""; pendingDuration = 0
                    }
                }
            }
            val slug = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "playlist" }
            return Playlist(id = slug, name = declaredName.ifBlank { name }, entries = entries)
        }

        fun export(playlist: Playlist): String = buildString {
            appendLine("#EXTM3U")
            appendLine("#PLAYLIST:${playlist.name}")
            playlist.entries.forEach { e ->
                val dur = (e.durationMs / 1000).coerceAtLeast(0)
                val info = if (e.artist.isBlank()) e.title else "${e.artist} - ${e.title}"
                appendLine("#EXTINF:$dur,${info}")
                appendLine(e.location)
            }
        }
    }
}
