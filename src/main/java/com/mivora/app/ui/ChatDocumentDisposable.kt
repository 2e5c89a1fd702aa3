/*
 * Destroys the held chat document when Compose disposes the effect that returned this object.
 */
package com.mivora.app.ui

import androidx.compose.runtime.DisposableEffectResult

class ChatDocumentDisposable(
    private val holder: ChatDocumentHolder,
) : DisposableEffectResult {
    override fun dispose() = holder.destroy()
}
