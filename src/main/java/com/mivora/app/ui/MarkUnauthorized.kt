package com.mivora.app.ui

import com.mivora.app.data.Connection
import com.mivora.app.net.UnauthorizedException

/**
 * Record that a sign-in is now needed and leave the failure's message on the connection.
 */
internal fun AppViewModel.markUnauthorized(connection: Connection, failure: UnauthorizedException) {
    // copy leaves every other field, including the token, as it was.
    update(connection.id) { it.copy(error = failure.message, needsAuth = true) }
}
