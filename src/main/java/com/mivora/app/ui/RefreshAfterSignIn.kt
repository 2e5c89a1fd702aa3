package com.mivora.app.ui

import com.mivora.app.data.Connection

/**
 * Reloads the connection once its sign-in has gone through.
 */
internal fun AppViewModel.refreshAfterSignIn(connection: Connection) {
    // Only the id is passed on; the copy's other fields go unused.
    refresh(connection.id)
}
