/*
 * Tests the node settings in the form through the view model and writes a one-line summary to
 * testMessage; a null status and a failure each get their own fixed text.
 */
package com.mivora.app.ui

import androidx.compose.runtime.MutableState
import com.mivora.app.model.NodeFormData

internal suspend fun testNode(
    vm: AppViewModel,
    connectionId: String,
    form: NodeFormData,
    testMessage: MutableState<String?>,
) {
    vm.testHubNode(connectionId, form)
        .onSuccess { status ->
            testMessage.value = status?.let {
                buildString {
                    append("Test: ")
                    append(if (it.reachable) "reachable" else "unreachable")
                    append(it.version?.let { v -> " · $v" } ?: "")
                    // Latency appears only when above zero, so reachable with version 2.1 and 40
                    // ms reads "Test: reachable · 2.1 · 40 ms".
                    if (it.latencyMs > 0) append(" · ${it.latencyMs} ms")
                }
            } ?: "Test: no status returned"
        }
        .onFailure { testMessage.value = "Test failed: ${it.message ?: "unknown"}" }
}
