package com.mivora.app.push

import java.io.File
import kotlinx.serialization.json.Json

/**
 * The push route registry: one [PushRoute] per connection, persisted with a
 * tmp-then-rename write to [file].
 *
 * Access is `@Synchronized`: the read-check-write of a route update must not
 * interleave with a concurrent update for another route, or one update would
 * clobber the other's changes.
 */
class PushRouteStore(private val file: File) {

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** Reads the registry; a missing or malformed file yields an empty table. */
    @Synchronized
    fun load(): PushRouteTable {
        if (!file.exists()) return PushRouteTable()
        return runCatching {
            json.decodeFromString(PushRouteTable.serializer(), file.readText())
        }.getOrDefault(PushRouteTable())
    }

    /** The routes keyed by route id, for browsing and dispatch. */
    @Synchronized
    fun routes(): Map<String, PushRoute> = load().routes

    @Synchronized
    fun route(id: String): PushRoute? = load().routes[id]

    /** The route bound to [origin], if exactly one is; duplicates yield null. */
    @Synchronized
    fun routeForOrigin(origin: String): PushRoute? {
        val trimmed = origin.trimEnd('/')
        val matches = load().routes.values.filter {
            it.origin.isNotEmpty() && it.origin.trimEnd('/') == trimmed
        }
        // Ambiguity is a caller-guard condition, not an error.
        return matches.singleOrNull()
    }

    /** The first route whose endpoint matches [endpoint], ignoring trailing slashes. */
    @Synchronized
    fun routeForEndpoint(endpoint: String): PushRoute? {
        val trimmed = endpoint.trimEnd('/')
        return load().routes.values.firstOrNull { it.endpoint?.trimEnd('/') == trimmed }
    }

    // --- Mutations (atomic: read-under-lock, apply, rewrite). ---

    /**
     * Bind [id] to [origin] + [mountPrefix], creating the route if the
     * connection has none yet.
     */
    @Synchronized
    fun attach(id: String, origin: String, mountPrefix: String): PushRouteAttach {
        require(id.isNotBlank()) { "a push route needs an id" }
        val current = load()
        val existing = current.routes[id]
        val normalizedOrigin = origin.trimEnd('/')
        val route = (existing ?: PushRoute(id = id)).copy(
            origin = normalizedOrigin,
            mountPrefix = PushRouting.mountPrefix(mountPrefix),
            updatedAt = System.currentTimeMillis(),
        )
        write(current.copy(routes = current.routes + (id to route)))
        return PushRouteAttach(
            route = route,
            created = existing == null,
            originChanged = existing != null && existing.origin.isNotEmpty() &&
                existing.origin != normalizedOrigin,
        )
    }

    /** Ensure [id] has an indexed route at all, without changing its binding. */
    @Synchronized
    fun ensure(id: String): PushRoute {
        val current = load()
        current.routes[id]?.let { return it }
        val created = PushRoute(id = id, updatedAt = System.currentTimeMillis())
        write(current.copy(routes = current.routes + (id to created)))
        return created
    }

    @Synchronized
    fun setRelay(id: String, relay: String?): PushRoute {
        val current = load()
        val prev = current.routes[id] ?: PushRoute(id = id)
        val next = prev.copy(relay = relay, updatedAt = System.currentTimeMillis())
        write(current.copy(routes = current.routes + (id to next)))
        return next
    }

    @Synchronized
    fun recordEnrollment(
        id: String,
        endpoint: String,
        pushEndpoint: String,
        deviceSecret: String,
        relay: String,
        vapidKey: String?,
    ): PushRoute {
        val current = load()
        val prev = current.routes[id] ?: PushRoute(id = id)
        val next = prev.copy(
            relay = relay,
            endpoint = endpoint,
            pushEndpoint = pushEndpoint,
            deviceSecret = deviceSecret,
            vapidKey = vapidKey ?: prev.vapidKey,
            updatedAt = System.currentTimeMillis(),
        )
        write(current.copy(routes = current.routes + (id to next)))
        return next
    }

    /** Refresh only the VAPID key, leaving the rest. */
    @Synchronized
    fun setVapidKey(id: String, vapidKey: String?): PushRoute? {
        val current = load()
        val prev = current.routes[id] ?: return null
        val next = prev.copy(vapidKey = vapidKey, updatedAt = System.currentTimeMillis())
        write(current.copy(routes = current.routes + (id to next)))
        return next
    }

    /**
     * Drop a route's endpoint, push endpoint and device secret but **keep**
     * the entry, so the binding survives.
     */
    @Synchronized
    fun clearEnrollment(id: String): PushRoute? {
        val current = load()
        val prev = current.routes[id] ?: return null
        val next = prev.copy(
            endpoint = null,
            pushEndpoint = null,
            deviceSecret = "",
            updatedAt = System.currentTimeMillis(),
        )
        write(current.copy(routes = current.routes + (id to next)))
        return next
    }

    /** Drop a route entirely. */
    @Synchronized
    fun remove(id: String): PushRouteTable {
        val current = load()
        val next = current.copy(routes = current.routes - id)
        write(next)
        return next
    }

    /**
     * Seed an enrolled `source` route from the legacy single-endpoint settings,
     * exactly once. The route is stored unbound (empty origin, mount `/`).
     *
     * Runs only when the legacy settings are enabled, carry an endpoint, and there
     * is no `source` route yet. The legacy marker is set regardless so a later
     * deletion of the route never re-triggers seeding. Returns whether a route
     * was seeded.
     */
    @Synchronized
    fun migrateLegacy(
        enabled: Boolean,
        endpoint: String?,
        pushEndpoint: String?,
        relay: String?,
        deviceSecret: String?,
    ): Boolean {
        val current = load()
        if (current.legacyMigrated) return false
        var seeded = false
        if (enabled && !endpoint.isNullOrBlank() && "source" !in current.routes) {
            val route = PushRoute(
                id = "source",
                origin = "",
                mountPrefix = "/",
                relay = relay,
                endpoint = endpoint,
                pushEndpoint = pushEndpoint,
                deviceSecret = deviceSecret.orEmpty(),
                updatedAt = System.currentTimeMillis(),
            )
            write(current.copy(routes = current.routes + ("source" to route), legacyMigrated = true))
            seeded = true
        } else {
            write(current.copy(legacyMigrated = true))
        }
        return seeded
    }

    /**
     * Adopt the legacy `source` route for connection [id], exactly once. The
     * route becomes enrolled again; fields the connection's own route lacks
     * (relay, endpoints, a non-blank device secret, VAPID key) carry over
     * from the legacy route.
     *
     * Only when ALL hold: exactly one paired connection, [id] is not `source`,
     * no earlier adoption, and a `source` route that is still unbound. The
     * origin and mount bind to [origin] and [mountPrefix]; the `source` route
     * is removed and the adoption marker is set. Returns the adopted route, or
     * null when the conditions fail.
     */
    @Synchronized
    fun adoptLegacy(
        connectionCount: Int,
        id: String,
        origin: String,
        mountPrefix: String,
    ): PushRoute? {
        if (connectionCount != 1 || id == "source") return null
        val current = load()
        if (current.legacyAdoptedBy != null) return null
        val legacy = current.routes["source"] ?: return null
        if (legacy.origin.isNotEmpty()) return null
        val existing = current.routes[id]
        val adopted = (existing ?: PushRoute(id = id)).copy(
            origin = origin.trimEnd('/'),
            mountPrefix = PushRouting.mountPrefix(mountPrefix),
            relay = existing?.relay ?: legacy.relay,
            endpoint = existing?.endpoint ?: legacy.endpoint,
            pushEndpoint = existing?.pushEndpoint ?: legacy.pushEndpoint,
            deviceSecret = existing?.deviceSecret?.takeIf { it.isNotBlank() }
                ?: legacy.deviceSecret,
            vapidKey = existing?.vapidKey ?: legacy.vapidKey,
            adoptedLegacy = true,
            updatedAt = System.currentTimeMillis(),
        )
        write(
            current.copy(
                routes = (current.routes - "source") + (id to adopted),
                legacyAdoptedBy = id,
            ),
        )
        return adopted
    }

    /**
     * The enrolled routes that [enabled] accepts, in deterministic order
     * (by route id).
     */
    @Synchronized
    fun enrolledRoutes(enabled: (id: String) -> Boolean): List<PushRoute> =
        load().routes.values
            .filter { it.enrolled && enabled(it.id) }
            .sortedBy { it.id }

    /** tmp-then-rename rewrite of the registry file, stamping the current version. */
    private fun write(next: PushRouteTable) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        val text = json.encodeToString(
            PushRouteTable.serializer(),
            next.copy(version = VERSION),
        )
        tmp.writeText(text)
        if (!tmp.renameTo(file)) {
            // Fall back to a direct write when the rename fails.
            file.writeText(text)
            tmp.delete()
        }
    }

    companion object {
        const val VERSION = 2
    }
}
