/*
 * Revokes the other Hub sessions and reports the count returned, so 1 gives "1 other session" and
 * 3 gives "3 other sessions".
 */
package com.mivora.app.ui

import androidx.compose.runtime.MutableState

internal suspend fun revokeOthers(
    vm: AppViewModel,
    connectionId: String,
    message: MutableState<String?>,
    reload: MutableState<Int>,
) {
    vm.hubRevokeOthers(connectionId)
        .onSuccess { n ->
            message.value = "Revoked $n other session${if (n == 1) "" else "s"}"
        }
        .onFailure { message.value = "Revoke failed: ${it.message ?: "unknown"}" }
    // Incremented whether revoking succeeded or failed, so reload changes on every call.
    reload.value++
}
