/*
 * A no-argument callback bound to one node and its screen state; invoking it passes everything to
 * reorder with offset -1, where MoveDownAction passes 1.
 */
package com.mivora.app.ui

import androidx.compose.runtime.MutableState
import com.mivora.app.model.HubNode
import kotlinx.coroutines.CoroutineScope

internal class MoveUpAction(
    private val node: HubNode,
    private val scope: CoroutineScope,
    private val nodes: MutableState<List<HubNode>>,
    private val vm: AppViewModel,
    private val connectionId: String,
    private val message: MutableState<String?>,
) : () -> Unit { override fun invoke() { reorder(scope, nodes, vm, connectionId, message, node, -1) } }
