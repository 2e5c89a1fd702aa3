/*
 * Adds a node from the form through the view model and writes the outcome to message; only on
 * success does it reload nodes from vm.nodes and clear adding.
 */
package com.mivora.app.ui

import androidx.compose.runtime.MutableState
import com.mivora.app.model.HubNode
import com.mivora.app.model.NodeFormData

internal suspend fun addNode(
    vm: AppViewModel,
    connectionId: String,
    form: NodeFormData,
    message: MutableState<String?>,
    nodes: MutableState<List<HubNode>>,
    adding: MutableState<Boolean>,
) {
    vm.addHubNode(connectionId, form)
        .onSuccess { result ->
            message.value = "Added node ${result.id ?: ""}${result.warning?.let { " · $it" } ?: ""}"
            nodes.value = vm.nodes(connectionId)
            adding.value = false
        }
        .onFailure { message.value = "Add failed: ${it.message ?: "unknown"}" }
}
