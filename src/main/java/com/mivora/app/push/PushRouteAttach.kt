package com.mivora.app.push

/**
 * The outcome of attaching a route: the route plus whether it was newly created and whether its
 * origin changed.
 */
data class PushRouteAttach(
    val route: PushRoute,
    val created: Boolean,
    val originChanged: Boolean,
)
