/*
 * Acknowledges each connection's unseen results one at a time through the view model, adds up the
 * cleared and failed counts, keeps the first error, then clears the busy flag and reports one
 * summary line.
 */
package com.mivora.app.ui

import com.mivora.app.data.Connection

/** Sequentially acknowledge the unseen results of each connection and report a summary. */
internal suspend fun acknowledgeConnections(
    connections: List<Connection>,
    vm: AppViewModel,
    setBusy: (Boolean) -> Unit,
    setSummary: (String) -> Unit,
) {
    var cleared = 0
    var failed = 0
    var firstError: String? = null
    for (connection in connections) {
        val ack = vm.acknowledgeUnseen(connection.id)
        cleared += ack.cleared
        failed += ack.failed
        // Only the first error is kept, prefixed with its connection's name, and later errors are
        // dropped.
        ack.error?.let { if (firstError == null) firstError = "${connection.name}: $it" }
    }
    setBusy(false)
    setSummary(
        when {
            // An error message takes precedence over a bare failure count.
            firstError != null -> "Acknowledged $cleared · $failed failed · ${firstError}"
            failed > 0 -> "Acknowledged $cleared · $failed failed"
            else -> "Acknowledged $cleared unseen result${if (cleared == 1) "" else "s"}"
        }
    )
}
