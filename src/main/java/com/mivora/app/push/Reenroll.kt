package com.mivora.app.push

/** Re-registers a route from its persisted subscription key if it ever got one. */
suspend fun reenroll(routeKey: String, relayBase: String?): String? {
    if (!PushCenter.isReady()) return null
    val key = PushCenter.routeStore.route(routeKey)?.vapidKey ?: return null
    return enroll(routeKey, relayBase, key)
}
