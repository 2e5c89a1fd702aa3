package com.mivora.app.ui

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.AndroidViewModel
import com.mivora.app.auth.NativeLogin
import com.mivora.app.data.Connection
import com.mivora.app.data.ConnectionCatalog
import com.mivora.app.data.CredentialStore
import com.mivora.app.data.ServerAddress
import com.mivora.app.data.ServerKind
import com.mivora.app.model.ServerRole
import com.mivora.app.model.SourceState
import com.mivora.app.net.UnauthorizedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.util.UUID

class AppViewModel(application: Application, savedStateHandle: SavedStateHandle) : AndroidViewModel(application) {
    var sessionCookieSink: ((Connection, NativeLogin.SessionCookie) -> Unit)? = null

    private val savedState: SavedStateHandle = savedStateHandle
    internal val credentials = CredentialStore(application)

    private val catalogState = MutableStateFlow(ConnectionCatalog.load(application))
    private val statesState = MutableStateFlow<Map<String, SourceState>>(emptyMap())

    /** The open chat as (connection id, path). */
    private val chatTargetState = MutableStateFlow<Pair<String, String>?>(null)

    /** Human-readable result of the login's most recent attempt. */
    val loginMessage: StateFlow<String> = MutableStateFlow("")

    /**
     * Persists a server-address edit. Only a *changed* address is treated as a different server: it gets a
     * fresh id, the stored credential and state of the old id are dropped, and the kind drops to unknown so
     * the address is re-detected rather than trusted from the old host. A save that does not change the
     * address keeps the id, the credential and the kind, but still rewrites the stored URL with the parsed
     * spelling.
     */
    fun updateConnection(
        connection: Connection,
        name: String,
        rawUrl: String,
    ): Result<ProbeResult> {
        val url =
            ServerAddress.parse(rawUrl)
                ?: return Result.failure(IllegalArgumentException(invalidAddressMessage(rawUrl)))
        // Compared against the parsed spelling, so retyping the same address in a different form
        // counts as unchanged.
        val changed = url.toString() != connection.url
        val id = if (changed) UUID.randomUUID().toString() else connection.id
        val kind = if (changed) ServerKind.UNKNOWN else connection.kind
        val updated =
            connection.copy(
                id = id,
                name = name.ifBlank { defaultSourceName(url) },
                kind = kind,
                url = url.toString(),
            )
        if (changed) {
            // Keyed by the old id; the new id starts with no stored credential.
            credentials.write(connection.id, null)
        }
        persist(
            catalogState.value.copy(
                connections = getConnections().map { if (it.id == connection.id) updated else it },
            ),
        )
        if (changed) {
            // Probe the new address for its role and record it as the connection's kind before refreshing.
            update(connection.id) { SourceState() }
            viewModelScope.launch {
                detect(url.toString()).onSuccess { result ->
                    val target = connection(id) ?: return@launch
                    // Any role other than HUB, including an unknown one, is recorded as
                    // DIRECT_NODE.
                    val kind = if (result.role == ServerRole.HUB) ServerKind.HUB else ServerKind.DIRECT_NODE
                    persist(
                        catalogState.value.copy(
                            connections = getConnections().map { if (it.id == id) target.copy(kind = kind) else it },
                        ),
                    )
                }
                refresh(id)
            }
            // Returns before the probe finishes, so the role is always UNKNOWN here; the detected
            // kind arrives later through the catalog.
            return Result.success(ProbeResult(url, ServerRole.UNKNOWN))
        }
        refresh(connection.id)
        return Result.success(
            ProbeResult(
                url,
                // No probe on an unchanged address: report what the connection already records.
                if (kind == ServerKind.HUB) ServerRole.HUB else ServerRole.DIRECT_NODE,
            ),
        )
    }

    fun rename(
        connection: Connection,
        name: String,
    ) {
        persist(
            catalogState.value.copy(
                connections = getConnections().map { if (it.id == connection.id) it.copy(name = name) else it },
            ),
        )
    }

    fun removeConnection(connectionId: String) {
        // Close an open chat on this connection, or the chat screen is left holding a connection nobody has.
        clearChatFor(connectionId)
        credentials.write(connectionId, null)
        credentials.writeSession(connectionId, null)
        persist(
            catalogState.value.copy(
                connections = getConnections().filterNot { it.id == connectionId },
                selectedId = catalogState.value.selectedId.takeIf { it != null && it != connectionId },
            ),
        )
        // Dropped last, so the removed id has no cached state left.
        statesState.value = statesState.value - connectionId
    }

    fun select(connectionId: String) {
        persist(catalogState.value.copy(selectedId = connectionId))
    }

    suspend fun signIn(
        connection: Connection,
        token: String,
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Stored before the check; only a rejected token is erased again below.
            credentials.write(connection.id, token)
            val api = api(connection)
            try {
                if (connection.kind == ServerKind.HUB) api.agents() else api.agents()
                // Success and failure callbacks run on Main, off the IO context used for the call.
                withContext(Dispatchers.Main) { onSignedIn(connection) }
                Result.success(Unit)
            } catch (e: UnauthorizedException) {
                credentials.write(connection.id, null)
                withContext(Dispatchers.Main) { onSignInFailed(connection, e) }
                Result.failure(e)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    fun signOut(connectionId: String) {
        credentials.write(connectionId, null)
        // Drop the session cookie too, so signing out actually ends the session.
        credentials.writeSession(connectionId, null)
        // Close an open chat on this connection so it does not outlive the removed credential.
        clearChatFor(connectionId)
        // Marks the connection as needing sign-in rather than clearing its state.
        update(connectionId) { SourceState(authenticationRequired = true) }
    }

    fun clearChatFor(connectionId: String) {
        // Only a chat on this connection is closed; a chat on another connection stays open.
        if (chatTargetState.value?.first == connectionId) {
            chatTargetState.value = null
            // Removes the saved keys too, so a restored process does not reopen the chat.
            savedState.remove<Any>("chat_source")
            savedState.remove<Any>("chat_path")
        }
    }

    /** Returns the session cookie for `connectionId` if it has not yet expired, or null. */
    fun sessionCookie(connectionId: String): NativeLogin.SessionCookie? = credentials.readSession(connectionId)?.takeUnless { it.expired() }
}
