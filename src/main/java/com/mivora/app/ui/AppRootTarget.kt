package com.mivora.app.ui

import kotlinx.coroutines.flow.first

// Suspends until at least one agent is reachable, then picks the chat target (null when that
// agent has no chat path).
internal suspend fun awaitLastAgent(vm: AppViewModel): Pair<String, String>? {
    // The matched map is discarded; first only suspends until an agent is reachable.
    vm.states.first { agentReachable(vm, it) }
    return vm.lastAgentForChat()
}
