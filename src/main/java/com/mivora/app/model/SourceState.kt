/*
 * Immutable snapshot of a source's loading, error, sign-in and fetched data.
 */
package com.mivora.app.model

/**
 * Every field has a default, so SourceState() is idle, error-free, needs no sign-in and holds no
 * data.
 */
data class SourceState(
    val loading: Boolean = false,
    val error: String? = null,
    val needsAuth: Boolean = false,
    val loginUrl: String? = null,
    val agents: List<AgentSummary> = emptyList(),
    val attention: AttentionSnapshot = AttentionSnapshot(),
    val hubNodes: List<HubNode> = emptyList(),
    val lastSyncedAt: Long? = null,
)
