/*
 * Keeps push delivery state in one JSON file: per-route enabled and retired flags with a timestamp
 * watermark, a capped list of seen event keys, and push endpoints per route alongside a single
 * legacy endpoint field tied to the "source" route. Every public method is synchronized, reads the
 * whole ledger from disk and writes a full modified copy back, so nothing is cached between calls.
 * A missing or unreadable file reads as an empty ledger.
 */
package com.mivora.app.push

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Persistent per-route delivery state: watermarks, seen event keys and push registrations. */
class PushDeliveryStore(private val file: File) {
    @Serializable data class RouteState(val enabled: Boolean = false, val watermark: String? = null, val retired: Boolean = false)
    @Serializable
    data class Ledger(
        val routes: Map<String, RouteState> = emptyMap(),
        val events: List<String> = emptyList(),
        val registration: String? = null,
        val registrations: Map<String, String> = emptyMap(),
    )

    /**
     * Unknown keys are skipped on decode, and defaults are encoded so every field appears in the
     * file.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Any decode failure yields an empty Ledger, so a corrupt file is treated as empty and the
     * next write replaces it.
     */
    @Synchronized fun load(): Ledger = if (file.exists()) runCatching { json.decodeFromString<Ledger>(file.readText()) }.getOrDefault(Ledger()) else Ledger()
    @Synchronized fun route(key: String): RouteState = load().routes[key] ?: RouteState()
    /**
     * Both enabling and disabling clear retired, so calling this on a retired route makes it
     * active again.
     */
    @Synchronized fun setEnabled(key: String, enabled: Boolean) { val current = load(); val route = current.routes[key] ?: RouteState(); write(current.copy(routes = current.routes + (key to route.copy(enabled = enabled, retired = false)))) }
    /** Disables the route and keeps its state as a retired tombstone. */
    @Synchronized fun retire(key: String) { val current = load(); val route = current.routes[key] ?: RouteState(); write(current.copy(routes = current.routes + (key to route.copy(enabled = false, retired = true)))) }
    /** Drops the route's state and its registration, the legacy field too for the "source" route. */
    @Synchronized fun forget(key: String) { val current = load(); write(current.copy(routes = current.routes - key, registration = current.registration.takeIf { key != "source" }, registrations = current.registrations - key)) }
    /**
     * The per-route map entry wins over the legacy field when both are set.
     */
    @Synchronized fun registration(): String? = load().let { it.registrations["source"] ?: it.registration }
    @Synchronized fun registration(routeKey: String): String? = load().let { it.registrations[routeKey] ?: (it.registration.takeIf { routeKey == "source" }) }
    @Synchronized fun setRegistration(endpoint: String?) = setRegistration("source", endpoint, mirrorLegacyField = true)
    @Synchronized fun setRegistration(routeKey: String, endpoint: String?, mirrorLegacyField: Boolean = false) {
        val current = load()
        // A null endpoint removes the route's map entry instead of storing null.
        val registrations = endpoint?.let { current.registrations + (routeKey to it) } ?: (current.registrations - routeKey)
        // The legacy field changes only when mirrored, so the one-argument overload with null
        // clears both the map entry and the legacy field.
        write(current.copy(registration = if (mirrorLegacyField) endpoint else current.registration, registrations = registrations))
    }
    /** Event identifiers are route-scoped; legacy bare IDs remain seen on the source route only. */
    @Synchronized fun seen(routeKey: String, eventId: String?) = eventId?.isNotBlank() == true && load().events.let { events -> PushRouting.ledgerKey(routeKey, eventId) in events || (routeKey == "source" && eventId in events) }
    /** Whether the event was recorded on any route, as a bare ID or a route-scoped key. */
    @Synchronized fun seen(eventId: String?) = eventId?.isNotBlank() == true && load().let { ledger -> ledger.events.any { it == eventId || it.endsWith("${PushRouting.EVENT_SEPARATOR}$eventId") } }

    @Synchronized fun record(routeKey: String, eventId: String?, createdAt: String?) {
        val current = load()
        // A null or blank eventId adds no event but the route's watermark is still updated below.
        val key = eventId?.ifBlank { null }?.let { PushRouting.ledgerKey(routeKey, it) }
        val events = when {
            key == null -> current.events
            key in current.events -> current.events
            else -> (current.events + key).takeLast(LEDGER_CAP)
        }
        // A route first seen here starts out enabled.
        val currentRoute = current.routes[routeKey] ?: RouteState(enabled = true)
        val watermark = when {
            createdAt.isNullOrBlank() -> currentRoute.watermark
            // The watermark only moves forward by String comparison: after "b", a later "a" is
            // ignored and "c" replaces it.
            currentRoute.watermark == null || createdAt > currentRoute.watermark -> createdAt
            else -> currentRoute.watermark
        }
        write(current.copy(routes = current.routes + (routeKey to currentRoute.copy(watermark = watermark)), events = events))
    }

    /**
     * The text goes to a sibling .tmp file that is renamed over the target; if the rename fails,
     * the file is written directly and the temp file removed.
     */
    private fun write(next: Ledger) { file.parentFile?.mkdirs(); val tmp = File(file.parentFile, "${file.name}.tmp"); val text = json.encodeToString(Ledger.serializer(), next); tmp.writeText(text); if (!tmp.renameTo(file)) { file.writeText(text); tmp.delete() } }
    companion object { const val LEDGER_CAP = 200 }
}
