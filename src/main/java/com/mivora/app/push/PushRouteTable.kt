package com.mivora.app.push

import kotlinx.serialization.Serializable

/** The persisted route key → destination table. */
@Serializable
data class PushRouteTable(
    /** Schema version. */
    val version: Int = PushRouteStore.VERSION,
    /** Route key → PushRoute. */
    val routes: Map<String, PushRoute> = emptyMap(),
    /** Whether the one-time legacy migration has run. */
    val legacyMigrated: Boolean = false,
    /** The mount that adopted the legacy destination, if any. */
    val legacyAdoptedBy: String? = null,
)
