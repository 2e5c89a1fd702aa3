/*
 * Suspending pass-through that hands the session's four identifiers unchanged to the view model's
 * markAttentionSeen.
 */
package com.mivora.app.ui

internal suspend fun markAttentionSeen(
    vm: AppViewModel,
    connectionId: String,
    sessionId: String,
    storeInstanceId: String,
    seq: Long,
) {
    vm.markAttentionSeen(
        connectionId,
        sessionId,
        storeInstanceId,
        seq,
    )
}
