/*
 * Turns named media tool calls with JSON argument strings into actions on the shared PlayerHub
 * player and the ListenStore queue, and returns each result as a JSON string. handle parses the
 * arguments and dispatches by name. The helpers find items by id and then by case-insensitive
 * title, call PlayerHub, ListenStore or ListenDownloader, and build the reply objects. Control
 * actions reply with the now-playing snapshot, so callers see the player state after their change.
 * Unknown names or actions, an empty queue and non-http URLs throw IllegalArgumentException
 * instead of returning JSON errors.
 */
package com.mivora.app.tools

import com.mivora.app.BuildConfig
import com.mivora.app.listen.ListenDownloader
import com.mivora.app.listen.ListenItem
import com.mivora.app.listen.ListenStore
import com.mivora.app.listen.PlayerHub
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles the `media_*` tool calls by driving [PlayerHub] and the Listen
 * queue kept in [ListenStore], answering each call with a JSON result.
 */
class MediaTools(
    private val store: ListenStore,
    private val downloader: ListenDownloader,
    private val sourceId: () -> String? = { null },
) {
    private var sleepUntil: Long? = null

    // Blank or malformed argument JSON becomes an empty object, so each tool falls back to its
    // defaults; for example "{bad" sent to media_list returns up_next items with limit 20.
    fun handle(name: String, argumentsJson: String): String {
        val args = runCatching {
            if (argumentsJson.isBlank()) JSONObject() else JSONObject(argumentsJson)
        }.getOrDefault(JSONObject())
        return when (name) {
            "media_now_playing" -> nowPlaying()
            "media_play" -> play(args)
            "media_control" -> control(args)
            "media_list" -> list(args)
            "media_manage" -> manage(args)
            "media_add" -> add(args)
            else -> throw IllegalArgumentException("Unknown tool: $name")
        }.toString()
    }

    // Reads PlayerHub.state once, so every field comes from the same snapshot. Nullable fields are
    // written as JSONObject.NULL, so the key stays present with a null value.
    private fun nowPlaying(): JSONObject {
        val state = PlayerHub.state.value
        return JSONObject().apply {
            put("id", state.itemId ?: JSONObject.NULL)
            put("title", state.title)
            put("show", state.show ?: JSONObject.NULL)
            put("playing", state.playing)
            put("position_ms", state.positionMs)
            put("duration_ms", state.durationMs)
            put("rate", state.speed)
            put("sleep_until", state.sleepDeadlineMs ?: JSONObject.NULL)
            if (BuildConfig.DEBUG) {
                put("debug_dispatch_count", WebMCPBridge.debugDispatchCount)
            }
        }
    }

    // Looks an item up by id first, then by case-insensitive title.
    private fun resolve(args: JSONObject, key: String = "item"): ListenItem? {
        // optString gives an empty string for a missing key, so an absent reference returns null
        // here and the caller's fallback applies.
        val ref = args.optString(key)
        if (ref.isBlank()) return null
        return store.item(ref)
            ?: store.items().firstOrNull { it.title.equals(ref, ignoreCase = true) }
    }

    // Tries the named item, then the store's current item, then the first queued item, and throws
    // only when all three are absent.
    private fun play(args: JSONObject): JSONObject {
        val item = resolve(args)
            ?: store.current()
            ?: store.items().firstOrNull()
            ?: throw IllegalArgumentException("Nothing to play; the Listen queue is empty")
        PlayerHub.play(item)
        // Recording the item as current lets a later media_play without an item fall back to it
        // through store.current().
        store.setCurrent(item.id)
        return JSONObject()
            .put("status", "playing")
            .put("id", item.id)
            .put("title", item.title)
    }

    private fun control(args: JSONObject): JSONObject {
        // A missing action reads as an empty string, falls to the else branch and throws "Unknown
        // action: ".
        when (val action = args.optString("action")) {
            "pause" -> PlayerHub.pause()
            "resume" -> PlayerHub.resume()
            "stop" -> {
                // Stop is done as pause followed by a rewind to the start.
                PlayerHub.pause()
                PlayerHub.seekTo(0L)
            }
            "seek" -> PlayerHub.seekTo(args.optDouble("position", 0.0).toLong())
            "skip" -> {
                // Skip is relative to the live position, with the delta truncated from a double:
                // position 60000 and delta -15000.7 seek to 45000.
                val current = PlayerHub.state.value.positionMs
                PlayerHub.seekTo(current + args.optDouble("delta", 0.0).toLong())
            }
            "next" -> PlayerHub.next()
            "previous" -> PlayerHub.previous()
            "rate" -> PlayerHub.setSpeed(args.optDouble("rate", 1.0).toFloat())
            "sleep" -> PlayerHub.startSleepTimer(args.optInt("minutes", 30))
            "sleep_at_end" -> PlayerHub.sleepAtEnd()
            "cancel_sleep" -> PlayerHub.cancelSleepTimer()
            "hide_player" -> PlayerHub.hideShelf()
            "show_player" -> PlayerHub.showShelf()
            else -> throw IllegalArgumentException("Unknown action: $action")
        }
        return nowPlaying()
    }

    private fun list(args: JSONObject): JSONObject {
        val filter = args.optString("filter").ifBlank { "up_next" }
        // Clamped so that 0 becomes 1 and 200 becomes 50.
        val limit = args.optInt("limit", 20).coerceIn(1, 50)
        val all = store.items()
        // Any unrecognised filter behaves like up_next, but the reply still shows the filter name
        // that was requested.
        val selected = when (filter) {
            "up_next" -> all.filter { !it.played }
            "history" -> all.filter { it.played }
            "all" -> all
            else -> all.filter { !it.played }
        }
        val items = JSONArray()
        selected.take(limit).forEach { item ->
            items.put(
                JSONObject()
                    .put("id", item.id)
                    .put("title", item.title)
                    .put("show", item.show ?: JSONObject.NULL)
                    .put("duration_ms", item.durationMs)
                    .put("position_ms", item.positionMs)
                    .put("played", item.played)
                    .put("downloaded", item.downloaded)
                    .put("kind", item.kind)
            )
        }
        // count is the number of items returned after the limit, not the total number that
        // matched.
        return JSONObject().put("filter", filter).put("items", items).put("count", items.length())
    }

    private fun manage(args: JSONObject): JSONObject {
        val action = args.optString("action")
        // The action is checked before any references are read, so an unknown action fails even
        // when items are given.
        if (action !in MANAGE_ACTIONS) throw IllegalArgumentException("Unknown action: $action")
        val refs = mutableListOf<String>()
        args.optJSONArray("items")?.let { array ->
            for (index in 0 until array.length()) refs.add(array.getString(index))
        }
        // A single item is used only when the items array is absent or empty.
        if (refs.isEmpty() && args.has("item")) refs.add(args.optString("item"))
        if (action == "clear_history") {
            // clear_history ignores any references and always reports an affected count of 1.
            store.clearPlayed()
            return JSONObject().put("action", action).put("affected", 1)
        }
        if (refs.isEmpty()) throw IllegalArgumentException("items is required for $action")
        var count = 0
        // References that match no id or title are skipped and not counted; for example
        // ["a","missing"] with only "a" in the store gives affected 1.
        refs.forEach { ref ->
            val item = store.item(ref)
                ?: store.items().firstOrNull { it.title.equals(ref, ignoreCase = true) }
                ?: return@forEach
            when (action) {
                "download" -> downloader.download(item)
                "cancel_download" -> downloader.cancel(item.id)
                "delete_download", "archive" -> {
                    // Both actions delete the downloaded file; archive also removes the entry from
                    // the store.
                    downloader.removeDownload(item.id)
                    if (action == "archive") store.remove(item.id)
                }
                "remove" -> {
                    downloader.removeDownload(item.id)
                    store.remove(item.id)
                }
                "mark_played" -> store.updatePosition(item.id, item.positionMs, item.durationMs, true)
                "mark_unplayed" -> store.updatePosition(item.id, 0L, item.durationMs, false)
                "move" -> Unit
            }
            count++
        }
        return JSONObject().put("action", action).put("affected", count)
    }

    private fun add(args: JSONObject): JSONObject {
        val added = JSONArray()
        // With a batch, every item object gets the top-level placement, not a placement of its
        // own.
        val batch = args.optJSONArray("items")
        if (batch != null) {
            for (index in 0 until batch.length()) {
                val item = batch.getJSONObject(index)
                added.put(addOne(item, args.optString("placement")))
            }
        } else {
            added.put(addOne(args, args.optString("placement")))
        }
        return JSONObject().put("added", added).put("count", added.length())
    }

    private fun addOne(args: JSONObject, placement: String?): JSONObject {
        val url = args.optString("url")
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw IllegalArgumentException("url must be an http(s) media file, not a web page")
        }
        val item = store.add(
            ListenItem(
                id = "listen-${System.currentTimeMillis()}-${url.hashCode() and 0xffff}",
                url = url,
                title = args.optString("title").ifBlank { url.substringAfterLast('/') },
                show = args.optString("show").ifBlank { args.optString("artist") }.ifBlank { null },
                artworkUrl = args.optString("artwork_url").ifBlank { null },
                kind = args.optString("kind").ifBlank { "podcast" },
                durationMs = args.optLong("duration_ms", 0L),
                sourceId = sourceId(),
            )
        )
        // A non-blank placement from the caller wins, then the item's own placement, then "end".
        // Only "now" or play=true starts playback here; other placements are just echoed back.
        val where = placement?.ifBlank { null } ?: args.optString("placement").ifBlank { "end" }
        if (where == "now" || args.optBoolean("play", false)) {
            PlayerHub.play(item)
            store.setCurrent(item.id)
        }
        return JSONObject()
            .put("id", item.id)
            .put("title", item.title)
            .put("show", item.show ?: JSONObject.NULL)
            .put("placement", where)
    }

    companion object {
        /**
         * Lists the action names that control accepts.
         */
        val CONTROL_ACTIONS = setOf(
            "pause", "resume", "stop", "seek", "skip", "next", "previous",
            "rate", "sleep", "sleep_at_end", "cancel_sleep",
            "hide_player", "show_player",
        )
        /**
         * manage checks each requested action against this set before it does anything else.
         */
        val MANAGE_ACTIONS = setOf(
            "remove", "mark_played", "mark_unplayed", "archive", "move",
            "clear_history", "download", "cancel_download", "delete_download",
        )
    }
}
