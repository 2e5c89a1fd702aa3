/*
 * Signs out of the Hub through the view model; only success sets the confirmation and calls
 * onBack, so a failed sign-out keeps the user here with an error.
 */
package com.mivora.app.ui

import androidx.compose.runtime.MutableState

internal suspend fun logout(
    vm: AppViewModel,
    connectionId: String,
    onBack: () -> Unit,
    message: MutableState<String?>,
) {
    vm.hubLogout(connectionId)
        .onSuccess {
            message.value = "Signed out of this Hub"
            onBack()
        }
        .onFailure { message.value = "Sign out failed: ${it.message ?: "unknown"}" }
}
