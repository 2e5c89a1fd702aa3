/*
 * Tells whether any agent built from these source states is reachable.
 */
package com.mivora.app.ui

import com.mivora.app.model.SourceState

internal fun agentReachable(vm: AppViewModel, states: Map<String, SourceState>): Boolean =
    vm.agents(states).any { it.reachable }
