/*
 * Holds one agent's state as reported over a named connection, with its sessions, counters and
 * optional paths, and derives whether it needs attention from two of the counters.
 */
package com.mivora.app.model

import com.mivora.app.data.ServerKind

data class AgentSummary(
    val connectionId: String,
    val connectionName: String,
    val kind: ServerKind,
    val nodeId: String?,
    val name: String,
    val reachable: Boolean,
    val state: String,
    val version: String?,
    val activeCount: Int,
    val inputRequiredCount: Int,
    val unseenCount: Int,
    val sessions: List<SessionSummary>,
    val newSessionPath: String?,
    val proxyPath: String?,
    val hasToken: Boolean,
    val diagnostics: List<String> = emptyList(),
) {
    /**
     * For example, inputRequiredCount 0 and unseenCount 2 gives true; only when both are zero is
     * it false.
     */
    val hasAttention: Boolean
        get() = inputRequiredCount > 0 || unseenCount > 0
}
