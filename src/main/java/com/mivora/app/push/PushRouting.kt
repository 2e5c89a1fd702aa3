package com.mivora.app.push

/**
 * Pure routing / notification identity helpers for multi-source push: group keys, notification
 * ids, mount normalisation and replay-ledger keys are all derived from the route key so that
 * different sources never share them.
 */
object PushRouting {

    /** Route used for legacy ciphertext that had no embedded source mount. */
    const val LEGACY_ROUTE = "source"
    /** Separator for embedded route/session/event fields. */
    const val EVENT_SEPARATOR = '\u0001'

    /**
     * True only when a non-blank session and store and a positive sequence all match the
     * current session, store and sequence exactly.
     */
    fun matchesReadIdentity(
        session: String,
        store: String,
        sequence: Long,
        currentSession: String,
        currentStore: String?,
        currentSequence: Int,
    ): Boolean =
        !session.isBlank() && !store.isBlank() && sequence > 0 &&
            session == currentSession &&
            store == currentStore &&
            sequence == currentSequence.toLong()

    /**
     * Stable, namespaced notification-group key per destination
     * "push:<route-key>:<session>". Same route+session → same key; two routes with the same
     * session id get distinct keys.
     */
    fun groupKey(routeKey: String, sessionId: String?): String =
        "push:$routeKey:${sessionId ?: "general"}"

    /**
     * Deterministic, positive notification id from (route, eventId): the string hash of
     * "route|eventId" masked to 28 bits, with a fixed non-zero fallback for a zero result.
     */
    fun notificationId(routeKey: String, eventId: String): Int {
        val mixed = (routeKey + '|' + eventId).hashCode()
        val positive = mixed and 0x0FFFFFFF
        return if (positive == 0) 0x0FFFFFFE else positive
    }

    /**
     * Normalise a mount prefix to a canonical root-relative "/" or "/<mount>/" form:
     * trims whitespace and adds leading/trailing slashes.
     */
    fun mountPrefix(raw: String?): String {
        val trimmed = raw?.trim() ?: ""
        if (trimmed.isEmpty() || trimmed == "/") return "/"
        val withLead = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        return if (withLead.endsWith("/")) withLead else "$withLead/"
    }

    /** The canonical mount without its trailing slash; empty for the root mount. */
    fun mountPath(raw: String?): String = mountPrefix(raw).let { if (it == "/") "" else it.trimEnd('/') }

    /**
     * Does an absolute URL [path] fall inside the canonical [rawMount] subtree? The path either
     * IS the mount (with or without its trailing slash) or starts with the "/"-terminated mount,
     * so a sibling-prefix mount like "/term-llm" never makes "/term-llm2" look in-mount.
     * [rawMount] is normalised by [mountPrefix].
     */
    fun pathInMount(path: String, rawMount: String): Boolean {
        val mount = mountPrefix(rawMount)
        // Root mount: every absolute path is in scope.
        if (mount == "/") return path.startsWith("/")
        return path == mount || path == mount.trimEnd('/') ||
            path.startsWith(mount)
    }

    /**
     * A composite replay-ledger key binding a request to its destination route and the
     * stream event, so equal event ids from different routes do not share a slot.
     */
    fun ledgerKey(routeKey: String, eventId: String): String = "$routeKey$EVENT_SEPARATOR$eventId"
}
