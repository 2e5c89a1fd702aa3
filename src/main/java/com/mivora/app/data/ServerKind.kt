package com.mivora.app.data

import kotlinx.serialization.Serializable

/** What a saved connection points at; stored by name in connections.json. */
@Serializable
enum class ServerKind {
    HUB,
    DIRECT_NODE,
    UNKNOWN,
}
