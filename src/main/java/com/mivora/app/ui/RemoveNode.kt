/*
 * Removes one node by its id through the view model; on success it reports that id and reloads
 * nodes from vm.nodes, while a failure only sets message.
 */
package com.mivora.app.ui

import androidx.compose.runtime.MutableState
import com.mivora.app.model.HubNode

internal suspend fun removeNode(
    vm: AppViewModel,
    connectionId: String,
    node: HubNode,
    message: MutableState<String?>,
    nodes: MutableState<List<HubNode>>,
) {
    vm.removeHubNode(connectionId, node.id)
        .onSuccess {
            message.value = "Removed ${node.id}"
            nodes.value = vm.nodes(connectionId)
        }
        .onFailure { message.value = "Remove failed: ${it.message ?: "unknown"}" }
}
