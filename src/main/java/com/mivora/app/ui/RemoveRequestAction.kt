/*
 * A callback that only records its node in removeTarget; it does not call removeNode itself.
 */
package com.mivora.app.ui

import androidx.compose.runtime.MutableState
import com.mivora.app.model.HubNode

internal class RemoveRequestAction(
    private val node: HubNode,
    private val removeTarget: MutableState<HubNode?>,
) : () -> Unit { override fun invoke() { removeTarget.value = node } }
