package com.mivora.app.ui

import com.mivora.app.auth.NativeLogin
import com.mivora.app.data.Connection
import com.mivora.app.data.ServerKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Trade the one-time code and verifier for a server session, seat it, and make the connection
 * usable.
 */
internal suspend fun AppViewModel.completeNativeLogin(
    connection: Connection,
    code: String,
    pending: NativeLogin.Pending,
) {
    val result = withContext(Dispatchers.IO) {
        // Any exception from the redeem becomes a failed Result, so it lands in the sign-in
        // message instead of escaping.
        runCatching {
            NativeLogin.redeem(connection.url.toHttpUrl(), connection.kind, code, pending.verifier)
        }
    }
    // On failure, nothing is stored and the connection is left unchanged.
    val session = result.getOrElse {
        loginMessageState.value = it.message ?: "Sign-in failed."
        return
    }

    // The session is written before the token is cleared, so the connection always keeps some
    // credential.
    credentials.writeSession(connection.id, session)
    // Direct nodes drop their stored token once they have a session.
    if (connection.kind == ServerKind.DIRECT_NODE) credentials.write(connection.id, null)

    // Hand the session to the registered sink, if there is one.
    sessionCookieSink?.invoke(connection, session)

    // Clear the connection's message and sign-in flag now that it has a session.
    update(connection.id) { it.copy(error = null, needsAuth = false) }
    loginMessageState.value = "Signed in to ${connection.name} with a passkey"
    // Refresh runs last, after the sign-in flag is cleared.
    refresh(connection.id)
}
