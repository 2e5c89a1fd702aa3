/*
 * Keeps the app's saved servers and each server's live data. The catalog (connection list plus
 * selected id) changes only through persist, which publishes it at once and queues it for a single
 * background writer. Per-connection SourceState lives in one map keyed by connection id, and
 * refresh fills it from SourceApi while keeping last known data when a fetch fails. Credentials
 * are keyed by the same id, so an address change issues a new id and drops the old token, session
 * and state. The chat target and shelf flag are written to SavedStateHandle, and passkey login
 * holds one pending attempt between opening the browser and handling its callback.
 */
package com.mivora.app.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.mivora.app.BuildConfig
import com.mivora.app.auth.NativeLogin
import com.mivora.app.data.Connection
import com.mivora.app.data.ConnectionCatalog
import com.mivora.app.data.ConnectionStore
import com.mivora.app.data.CredentialStore
import com.mivora.app.data.ServerAddress
import com.mivora.app.data.ServerKind
import com.mivora.app.listen.PlayerHub
import com.mivora.app.model.AddNodeResponse
import com.mivora.app.model.AgentSessionPatch
import com.mivora.app.model.AgentSummary
import com.mivora.app.model.AttentionItem
import com.mivora.app.model.AttentionSnapshot
import com.mivora.app.model.HubCredential
import com.mivora.app.model.HubDelegation
import com.mivora.app.model.HubNode
import com.mivora.app.model.HubNodeStatus
import com.mivora.app.model.HubSecurityState
import com.mivora.app.model.NodeFormData
import com.mivora.app.model.ServerRole
import com.mivora.app.model.SessionSummary
import com.mivora.app.model.SourceState
import com.mivora.app.net.SourceApi
import com.mivora.app.net.UnauthorizedException
import com.mivora.app.push.PushCenter
import com.mivora.app.push.PushRouting
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * App state: the catalog of connected servers, and each server's live data.
 */
class AppViewModel(
    app: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(app) {
    /**
     * Receives catalog snapshots from the persistence loop in init, one save at a time.
     */
    internal val store = ConnectionStore(app)
    /**
     * Holds a token and a session cookie per connection id; an address change, removal, sign-out,
     * hub logout and the 401 callback all write null to both.
     */
    internal val credentials = CredentialStore(app)

    /**
     * Assigned only by init's initial load and by persist, so the published catalog and the last
     * queued save stay the same value.
     */
    private val catalogState = MutableStateFlow(ConnectionCatalog())
    val catalog: StateFlow<ConnectionCatalog> = catalogState.asStateFlow()

    /**
     * Keyed by connection id. Entries are created on demand by update and dropped when a
     * connection is removed or its address changes.
     */
    private val statesState = MutableStateFlow<Map<String, SourceState>>(emptyMap())
    val states: StateFlow<Map<String, SourceState>> = statesState.asStateFlow()

    /**
     * Turns true once the loaded catalog is in catalogState, just before the first refreshAll.
     */
    private val _settingsReady = MutableStateFlow(false)
    val settingsReady: StateFlow<Boolean> = _settingsReady.asStateFlow()

    // Mutable + observable so the Notifications switch renders its state and any
    // caller of setNotificationsEnabled updates the UI immediately.
    internal val notificationsState = MutableStateFlow(
        app.getSharedPreferences("mivora_settings", Context.MODE_PRIVATE).getBoolean("notifications_enabled", false)
    )
    /**
     * Starts from the preference read once at construction; setNotificationsEnabled keeps this
     * flow and the stored preference in step.
     */
    val notificationsEnabled: StateFlow<Boolean> = notificationsState

    /** Single writer for connection edits: catalog snapshots are saved one at a time, keeping only the latest pending one. */
    private val persistence = Channel<ConnectionCatalog>(Channel.CONFLATED)

    /** Chat target restored from saved state, if both source and path were saved. */
    private val _chatTarget = MutableStateFlow(
        savedState.get<String>("chat_source")?.let { source ->
            savedState.get<String>("chat_path")?.let { source to it }
        }
    )

    /** Chat target to open, as connection id and path. */
    val chatTarget: StateFlow<Pair<String, String>?> = _chatTarget.asStateFlow()

    /** Live-voice requests from the launcher shortcut, held until the root takes them. */
    private val liveVoice = Channel<Unit>(Channel.CONFLATED)
    /**
     * receiveAsFlow hands each request to one collector only, and the conflated channel folds
     * several unreceived requests into one.
     */
    val liveVoiceRequests: Flow<Unit> = liveVoice.receiveAsFlow()

    /**
     * trySend on a conflated channel does not suspend; a newer request replaces one not yet
     * received.
     */
    fun requestLiveVoice() { liveVoice.trySend(Unit) }

    /** A one-line message from the most recent sign-in attempt. */
    internal val loginMessageState = MutableStateFlow<String?>(null)
    /**
     * Set to null when a passkey sign-in starts and to a user-facing line when it fails or cannot
     * begin.
     */
    val loginMessage: StateFlow<String?> = loginMessageState.asStateFlow()

    /** One-shot native-login attempt currently awaiting the system-browser callback. */
    private var pendingNativeLogin: NativeLogin.Pending? = null

    /** Receives session cookies collected by a native login for a connection. */
    var sessionCookieSink: ((Connection, NativeLogin.SessionCookie) -> Unit)? = null

    /**
     * Restores the shelf flag, starts the save loop, then loads the catalog and refreshes every
     * connection.
     */
    init {
        // Shows the shelf when no value was saved.
        PlayerHub.shelfVisible.value = savedState.get<Boolean>("shelf_visible") ?: true

        // Consumes snapshots in order on IO; if several arrive during one save, only the newest is
        // written next. The loop ends with viewModelScope.
        viewModelScope.launch(Dispatchers.IO) {
            for (snapshot in persistence) store.save(snapshot)
        }

        viewModelScope.launch {
            // The catalog is loaded on IO and then published; refreshAll runs only after this,
            // since it iterates the loaded connections.
            val loaded = withContext(Dispatchers.IO) { loadConnectionCatalog() }
            catalogState.value = loaded
            _settingsReady.value = true
            refreshAll()
        }
    }

    /** Persists whether the shelf is shown. */
    fun saveShelfVisibility(visible: Boolean) = savedState.set("shelf_visible", visible)

    /**
     * Reads the current catalog snapshot on each access; callers that need updates should collect
     * catalog instead.
     */
    val connections: List<Connection> get() = catalog.value.connections

    fun connection(id: String): Connection? = connections.firstOrNull { it.id == id }

    /**
     * The saved path drops any query and fragment while the live target keeps them, so
     * "/chat/5?x=1#end" is restored as "/chat/5".
     */
    fun openChat(connectionId: String, path: String) {
        savedState.set("chat_source", connectionId)
        savedState.set("chat_path", path.substringBefore('?').substringBefore('#'))
        _chatTarget.value = connectionId to path
    }

    /**
     * Picks the first reachable agent in catalog order and prefers its new-session path over its
     * proxy path; returns null when no agent is reachable or the chosen agent has neither path.
     */
    fun lastAgentForChat(): Pair<String, String>? {
        val agent = agents(statesState.value).firstOrNull { it.reachable } ?: return null
        val path = agent.newSessionPath ?: agent.proxyPath ?: return null
        return agent.connectionId to path
    }

    /**
     * Returns the stored token for a connection id, or null if none is stored.
     */
    fun token(connectionId: String): String? = credentials.read(connectionId)

    // Builds an API client whose 401 callback reports back to this model.
    fun api(connection: Connection): SourceApi =
        SourceApi(connection = connection, token = credentials.read(connection.id)) {
            // SourceApi invokes this on a 401, which wipes the connection's credentials, chat
            // target and cached state.
            onUnauthorized(connection.id)
        }.withSession(credentials.readSession(connection.id))

    /**
     * Starts one refresh per connection without waiting; the returned jobs are discarded.
     */
    fun refreshAll() = connections.forEach { refresh(it.id) }

    /** Re-fetch agents + attention for one source; join the returned job to wait for it. */
    fun refresh(connectionId: String): Job? {
        // An unknown id returns null, so callers writing refresh(id)?.join() simply skip the wait.
        val conn = connection(connectionId) ?: return null
        val hasToken = !credentials.read(connectionId).isNullOrEmpty()
        // Marks loading before launching so the UI reacts at once; a stored token clears
        // needsAuth, and without one the previous needsAuth is kept.
        update(connectionId) { it.copy(loading = true, needsAuth = if (hasToken) false else it.needsAuth) }
        return viewModelScope.launch {
            val api = api(conn)
            var errorMessage: String? = null
            var needsAuth = false
            var loginUrl: String? = null

            // A 401 flags sign-in and records its login URL; any other failure records only its
            // message. Both yield an empty list.
            val agents = try {
                api.agents()
            } catch (e: UnauthorizedException) {
                needsAuth = true
                loginUrl = e.loginUrl
                errorMessage = e.message
                emptyList()
            } catch (e: Exception) {
                errorMessage = e.message ?: e.toString()
                emptyList()
            }

            // Hub nodes are fetched only for hub connections whose agent call succeeded, and their
            // own failures are ignored and give an empty list.
            val hubNodes = if (conn.kind == ServerKind.HUB && errorMessage == null) {
                try { api.hubNodes() } catch (e: Exception) { emptyList() }
            } else {
                emptyList()
            }
            // Agents failing always gives an empty list, so this skips attention exactly when the
            // agent call failed. A 401 here flags sign-in, but the agent call's URL and message
            // win if already set; other attention failures are ignored.
            val attention = if (agents.isEmpty() && errorMessage != null) {
                AttentionSnapshot()
            } else {
                try {
                    api.attention()
                } catch (e: UnauthorizedException) {
                    needsAuth = true
                    loginUrl = loginUrl ?: e.loginUrl
                    errorMessage = errorMessage ?: e.message
                    AttentionSnapshot()
                } catch (e: Exception) {
                    AttentionSnapshot()
                }
            }

            if (BuildConfig.DEBUG) {
                Log.d(
                    "MivoRa",
                    "source sync agents=${agents.size} attention=${attention.items.size} " +
                        "input=${attention.inputRequired} unseen=${attention.unseen} failed=${errorMessage != null}",
                )
            }

            // Merges the results with the previous state. After a timeout on agents, the error is
            // shown, agents, attention and nodes stay as before, and lastSyncedAt is unchanged.
            // After agents succeed and attention returns 401, the new agents are kept but
            // attention is emptied.
            update(connectionId) {
                it.copy(
                    loading = false,
                    error = errorMessage,
                    needsAuth = needsAuth,
                    loginUrl = if (needsAuth) loginUrl else null,
                    agents = if (agents.isEmpty() && errorMessage != null) it.agents else agents,
                    attention = when {
                        // Checked before the error case, so a 401 empties attention while other
                        // failures keep the old snapshot.
                        needsAuth -> AttentionSnapshot()
                        errorMessage != null -> it.attention
                        else -> attention
                    },
                    hubNodes = if (hubNodes.isEmpty() && errorMessage != null) it.hubNodes else hubNodes,
                    lastSyncedAt = if (errorMessage == null) System.currentTimeMillis() else it.lastSyncedAt,
                )
            }
        }
    }

    /** Human-readable reason a typed address can't be used. */
    internal fun invalidAddressMessage(raw: String): String {
        // Only chooses a message; the address is parsed elsewhere, and this runs once that parsing
        // has failed.
        val trimmed = raw.trim()
        return when {
            trimmed.isEmpty() -> "Enter a server address."
            trimmed.startsWith("http://", ignoreCase = true) && !BuildConfig.DEBUG -> {
                "This build requires HTTPS. Enter the server as https://host or just host, with an optional path prefix."
            }
            trimmed.startsWith("http://", ignoreCase = true) -> {
                "Plain HTTP is only allowed for local development hosts (localhost, 127.0.0.1, 10.0.2.2)."
            }
            else -> "Enter a valid server address, for example https://hub.example.com/work/"
        }
    }

    /** Add a server from a probed URL as a new, selected connection and start refreshing it. */
    fun addConnection(name: String, probe: ProbeResult, token: String?): Connection {
        // Maps each probed role to the matching connection kind.
        val kind = when (probe.role) {
            ServerRole.HUB -> ServerKind.HUB
            ServerRole.DIRECT_NODE -> ServerKind.DIRECT_NODE
            ServerRole.UNKNOWN -> ServerKind.UNKNOWN
        }
        // Each add gets a fresh random id, so adding the same URL twice creates two separate
        // connections.
        val conn = Connection(
            id = UUID.randomUUID().toString(),
            name = name.ifBlank { defaultSourceName(probe.url) },
            kind = kind,
            url = probe.url.toString(),
        )
        // The catalog is updated first, because refresh looks the connection up by id, and the
        // token is written before refresh so it counts as signed in.
        persist(catalogState.value.copy(connections = catalogState.value.connections + conn, selectedId = conn.id))
        if (!token.isNullOrEmpty()) credentials.write(conn.id, token)
        // Starts the new id from a default state.
        update(conn.id) { SourceState() }
        refresh(conn.id)
        return conn
    }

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
        // A parse failure returns a failed Result carrying the user-facing reason instead of
        // throwing.
        val url =
            ServerAddress.parse(rawUrl)
                ?: return Result.failure(IllegalArgumentException(invalidAddressMessage(rawUrl)))
        // Compares the parsed spelling with the stored URL, so input that parses to the same
        // string counts as unchanged.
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
        // Only the old id's credentials are cleared; the new id starts with none stored.
        if (changed) {
            credentials.write(connection.id, null)
            credentials.writeSession(connection.id, null)
            // A chat open on the old id would outlive its server.
            clearChatFor(connection.id)
        }
        // Swaps the entry matching the old id for the updated copy, keeping its place in the list.
        persist(
            catalogState.value.copy(
                connections = connections.map { if (it.id == connection.id) updated else it },
            ),
        )
        if (changed) {
            // Probe the new address for its role and record it as the connection's kind before refreshing.
            statesState.update { it - connection.id }
            // Probes the new address in the background. A hub role is stored as HUB and any other
            // role as DIRECT_NODE, then the new id is refreshed. If the connection has been
            // removed by the time the probe succeeds, both the kind update and the refresh are
            // skipped; a failed probe leaves the kind UNKNOWN and refreshes anyway.
            viewModelScope.launch {
                detect(url.toString()).onSuccess { result ->
                    val target = connection(id) ?: return@launch
                    val kind = if (result.role == ServerRole.HUB) ServerKind.HUB else ServerKind.DIRECT_NODE
                    persist(
                        catalogState.value.copy(
                            connections = connections.map { if (it.id == id) target.copy(kind = kind) else it },
                        ),
                    )
                }
                refresh(id)
            }
            // The probe is still running, so the caller gets UNKNOWN rather than a detected role.
            return Result.success(ProbeResult(url, ServerRole.UNKNOWN))
        }
        refresh(connection.id)
        // A kind of UNKNOWN is reported here as DIRECT_NODE.
        return Result.success(
            ProbeResult(
                url,
                // No probe on an unchanged address: report what the connection already records.
                if (kind == ServerKind.HUB) ServerRole.HUB else ServerRole.DIRECT_NODE,
            ),
        )
    }

    /**
     * Stores the name exactly as given, with no fallback for a blank name, and leaves the id,
     * credentials and state unchanged.
     */
    fun rename(
        connection: Connection,
        name: String,
    ) {
        persist(
            catalogState.value.copy(
                connections = connections.map { if (it.id == connection.id) it.copy(name = name) else it },
            ),
        )
    }

    /**
     * Removes the chat target, credentials, catalog entry and state entry for the id.
     */
    fun removeConnection(connectionId: String) {
        // Close an open chat on this connection, or the chat screen is left holding a connection nobody has.
        clearChatFor(connectionId)
        credentials.write(connectionId, null)
        credentials.writeSession(connectionId, null)
        persist(
            catalogState.value.copy(
                connections = connections.filterNot { it.id == connectionId },
                selectedId = catalogState.value.selectedId.takeIf { it != null && it != connectionId },
            ),
        )
        statesState.value = statesState.value - connectionId
    }

    /**
     * Stores the id as given, without checking that it is in the catalog.
     */
    fun select(connectionId: String) {
        persist(catalogState.value.copy(selectedId = connectionId))
    }

    /**
     * Writes the token before building the client so the check uses it. Only a 401 erases the
     * token again; other failures leave it stored and return the error.
     */
    suspend fun signIn(
        connection: Connection,
        token: String,
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            credentials.write(connection.id, token)
            val api = api(connection)
            try {
                // A direct node's agents() swallows a 401, so its check uses a call that throws on it.
                if (connection.kind == ServerKind.HUB) api.agents() else api.sessionsStatus()
                // Follow-up state changes run on the main dispatcher.
                withContext(Dispatchers.Main) { refreshAfterSignIn(connection) }
                Result.success(Unit)
            } catch (e: UnauthorizedException) {
                credentials.write(connection.id, null)
                withContext(Dispatchers.Main) { markUnauthorized(connection, e) }
                Result.failure(e)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /** Re-checks the stored credential with the server: a stored token signs in again, otherwise the source is refreshed. */
    fun reauthenticateConnection(connection: Connection) {
        // With no stored token there is nothing to re-check, so only a refresh runs.
        val token = credentials.read(connection.id)
        if (token.isNullOrEmpty()) {
            refresh(connection.id)
            return
        }
        viewModelScope.launch { signIn(connection, token) }
    }

    /**
     * Resets the whole state to defaults with needsAuth set, dropping cached agents and attention
     * as well.
     */
    fun signOut(connectionId: String) {
        credentials.write(connectionId, null)
        // Drop the session cookie too, so signing out actually ends the session.
        credentials.writeSession(connectionId, null)
        // Close an open chat on this connection so it does not outlive the removed credential.
        clearChatFor(connectionId)
        update(connectionId) { SourceState(needsAuth = true) }
    }

    fun clearChatFor(connectionId: String) {
        // Acts only when the open chat belongs to this id, clearing both the flow and the saved
        // keys.
        if (_chatTarget.value?.first == connectionId) {
            _chatTarget.value = null
            savedState.remove<Any>("chat_source")
            savedState.remove<Any>("chat_path")
        }
    }

    /** Returns the session cookie for `connectionId` if it has not yet expired, or null. */
    fun sessionCookie(connectionId: String): NativeLogin.SessionCookie? = credentials.readSession(connectionId)?.takeUnless { it.expired() }

    /**
     * Open a Chrome Custom Tab at the server's native-login start endpoint.
     */
    fun signInWithPasskey(connection: Connection, context: Context) {
        // Only one attempt is held; starting another replaces the earlier pending attempt and its
        // challenge.
        val pending = NativeLogin.begin(connection.id)
        pendingNativeLogin = pending
        loginMessageState.value = null
        val url = NativeLogin.startUrl(connection.url.toHttpUrl(), pending.challenge)
        try {
            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
                .launchUrl(context, Uri.parse(url.toString()))
        } catch (e: Exception) {
            pendingNativeLogin = null
            loginMessageState.value = "Couldn't open the system sign-in window."
        }
    }

    /**
     * Complete a native login from the sign-in callback URL.
     */
    fun completeNativeLogin(callback: String) {
        val pending = pendingNativeLogin
        if (pending == null) { loginMessageState.value = "No passkey sign-in was in progress."; return }
        // The pending attempt is consumed before any check, so each callback is handled at most
        // once and a failed one needs a new sign-in. An unknown connection ends the attempt
        // silently.
        pendingNativeLogin = null
        val connection = connection(pending.connectionId) ?: return
        if (pending.expired()) {
            loginMessageState.value = "The sign-in took too long. Retry sign-in."
            return
        }
        val code = NativeLogin.parseCallback(callback, pending.challenge)
        if (code == null) {
            loginMessageState.value = "The server returned an invalid native login response. Update term-llm and retry."
            return
        }
        // Hands the parsed code and the pending attempt to the suspending overload.
        viewModelScope.launch { completeNativeLogin(connection, code, pending) }
    }

    /** Clear the sign-in message. */
    fun clearLoginMessage() { loginMessageState.value = null }

    /** Show a sign-in message. */
    fun postLoginMessage(text: String) { loginMessageState.value = text }

    /**
     * The item is removed locally only after the server accepts it; on failure the list stays as
     * is and the error message is written into the state.
     */
    fun markSeen(item: AttentionItem) {
        val connection = connection(item.connectionId) ?: return
        viewModelScope.launch {
            try {
                api(connection).markSeen(item)
                // Drop the item locally, then refresh from the server.
                update(item.connectionId) { current ->
                    current.copy(attention = current.attention.copy(items = current.attention.items.filterNot { it == item }))
                }
                refresh(item.connectionId)
            } catch (error: Exception) {
                update(item.connectionId) { it.copy(error = error.message) }
            }
        }
    }

    /**
     * Finds the cached attention item matching the pushed read identity. If one is found its
     * mark-seen is tried and any failure ignored; the source is refreshed either way.
     */
    suspend fun markAttentionSeen(
        connectionId: String,
        sessionId: String,
        storeInstanceId: String,
        attentionSeq: Long,
    ) {
        val connection = connection(connectionId) ?: return
        withContext(Dispatchers.IO) {
            val item = statesState.value[connectionId]?.attention?.items?.firstOrNull { candidate ->
                PushRouting.matchesReadIdentity(
                    sessionId, storeInstanceId, attentionSeq,
                    candidate.sessionId, candidate.storeInstanceId, candidate.attentionSeq,
                )
            }
            if (item != null) {
                runCatching { api(connection).markSeen(item) }
            }
            refresh(connectionId)
        }
    }

    /**
     * Acknowledge every unseen item of a source. Hub sources clear their queue in one call;
     * other sources mark each acknowledgeable unseen item as seen.
     */
    suspend fun acknowledgeUnseen(connectionId: String): AcknowledgeOutcome = withContext(Dispatchers.IO) {
        // An unknown id reports zero cleared, zero failed and the message "Unknown source".
        val connection = connection(connectionId)
            ?: return@withContext AcknowledgeOutcome(0, 0, "Unknown source")
        val api = api(connection)
        // Hub sources use the server's clear call, and its cleared and failed counts are returned
        // directly.
        if (connection.kind == ServerKind.HUB) {
            try {
                val response = api.clearAttention()
                refresh(connectionId)
                return@withContext AcknowledgeOutcome(response.cleared, response.failed)
            } catch (e: Exception) {
                update(connectionId) { it.copy(error = e.message) }
                return@withContext AcknowledgeOutcome(0, 0, e.message)
            }
        }
        // Works from the cached attention list, so only items from the last refresh that are
        // unseen and acknowledgeable are covered.
        val eligible = statesState.value[connectionId]?.attention?.items
            ?.filter { it.kind == "unseen" && it.canAcknowledge }
            .orEmpty()
        if (eligible.isEmpty()) {
            return@withContext AcknowledgeOutcome(0, 0, null)
        }
        var cleared = 0
        var failed = 0
        // Items are marked one by one, and a failure is counted without stopping the loop: with
        // three items and the second failing, the result is cleared 2, failed 1.
        for (item in eligible) {
            try {
                api.markSeen(item)
                cleared++
            } catch (e: Exception) {
                failed++
            }
        }
        // The refresh is started but not awaited, so the outcome can return before the state
        // reflects it.
        refresh(connectionId)
        AcknowledgeOutcome(cleared, failed, null)
    }

    fun defaultSourceName(url: HttpUrl): String {
        val mount = ServerAddress.mountPath(url).trim('/')
        val host = url.host + (if (url.port != 80 && url.port != 443) ":${url.port}" else "")
        return if (mount.isEmpty()) host else "$host/$mount"
    }

    // Hub node calls that test, add and remove nodes on a connection's source, off the main thread.

    suspend fun testHubNode(connectionId: String, form: NodeFormData): Result<HubNodeStatus?> =
        withContext(Dispatchers.IO) {
            val connection = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            // The response's status may be null, which is passed through as a successful Result.
            runCatching { api(connection).testHubNode(form).status }
        }

    suspend fun addHubNode(connectionId: String, form: NodeFormData): Result<AddNodeResponse> =
        withContext(Dispatchers.IO) {
            val connection = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            runCatching {
                api(connection).addHubNode(form).also {
                    // Waits for the refresh so the caller sees the new node in states once this
                    // returns; the response is still returned after the refresh finishes.
                    refresh(connectionId)?.join()
                }
            }
        }

    suspend fun removeHubNode(connectionId: String, nodeId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            val connection = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            runCatching {
                api(connection).removeHubNode(nodeId)
                // Awaits the refresh before reporting success, so the removed node is already gone
                // from states.
                refresh(connectionId)?.join()
                Unit
            }
        }

    // Hub calls run on the IO dispatcher and report failures through Result.
    suspend fun reorderHubNodes(connectionId: String, nodeIds: List<String>): Result<List<String>> =
        withContext(Dispatchers.IO) {
            val connection = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            runCatching {
                // Returns the order the server reports, which is what callers should display.
                val order = api(connection).reorderHubNodes(nodeIds)
                refresh(connectionId)?.join()
                order.nodeIds
            }
        }

    suspend fun hubSecurity(connectionId: String): Result<HubSecurityState> =
        withContext(Dispatchers.IO) {
            val connection = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            // Returns the server's security state, or a failed Result if the call throws.
            runCatching { api(connection).hubSecurity() }
        }

    suspend fun hubCredentials(connectionId: String): Result<List<HubCredential>> =
        withContext(Dispatchers.IO) {
            val connection = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            runCatching { api(connection).hubCredentials() }
        }

    // Hub calls that revoke other sessions, sign out, and list delegations. Each runs on the
    // IO dispatcher and reports its outcome as a Result.

    suspend fun hubRevokeOthers(connectionId: String): Result<Int> = withContext(Dispatchers.IO) {
        val c = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
        // The returned count comes from the server response.
        runCatching { api(c).hubRevokeOtherSessions() }
    }

    suspend fun hubLogout(connectionId: String): Result<Unit> = withContext(Dispatchers.IO) {
        val c = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
        // The server call comes first; if it throws, the local credentials and chat stay as they
        // were.
        runCatching {
            api(c).hubLogout()
            credentials.write(connectionId, null)
            credentials.writeSession(connectionId, null)
            clearChatFor(connectionId)
            // Replaces the whole state; everything but the message and the flag falls back to defaults.
            update(connectionId) {
                SourceState(false, "Signed out of this Hub. Sign in again to use it.", true)
            }
        }
    }

    suspend fun delegations(connectionId: String): Result<List<HubDelegation>> = withContext(Dispatchers.IO) {
        val c = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
        // Unwraps the list from the response wrapper.
        runCatching { api(c).delegations().delegations }
    }

    suspend fun reorderPinned(connectionId: String, nodeId: String?, orderedIds: List<String>): Result<List<String>> =
        withContext(Dispatchers.IO) {
            val c = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            // Returns the pinned ids in the order the server reports.
            runCatching { api(c).reorderPinnedSessions(nodeId, orderedIds).pinned.map { it.id } }
        }

    suspend fun patchSession(connectionId: String, nodeId: String?, sessionId: String, patch: AgentSessionPatch): Result<Unit> =
        withContext(Dispatchers.IO) {
            val c = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            // A successful patch does not refresh the source, so callers reload anything they
            // display.
            runCatching { api(c).patchSession(nodeId, sessionId, patch) }
        }

    suspend fun search(connectionId: String, nodeId: String?, query: String, limit: Int = 30): Result<List<SearchHit>> =
        withContext(Dispatchers.IO) {
            val c = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            runCatching {
                // resumePath is null for a hub source when nodeId is null.
                api(c).searchSessions(nodeId, query, limit).sessions.map { hit ->
                    SearchHit(
                        id = hit.id,
                        // Prefer a non-blank long title, then a non-blank short title, then a generic label.
                        title = hit.longTitle?.takeIf { it.isNotBlank() }
                            ?: hit.shortTitle?.takeIf { it.isNotBlank() }
                            ?: "Conversation ${hit.id}",
                        snippet = hit.snippet,
                        number = hit.number,
                        resumePath = chatPath(c, nodeId, hit.number, hit.id),
                    )
                }
            }
        }

    suspend fun sessions(connectionId: String, nodeId: String?, limit: Int = 30, cursor: String? = null): SessionsLoad = withContext(Dispatchers.IO) {
        // Failures are reported inside SessionsLoad instead of being thrown, so callers always get
        // a value back.
        val connection = connection(connectionId) ?: return@withContext SessionsLoad(emptyList(), error = "This source is no longer saved.")
        try {
            val page = api(connection).sessions(nodeId = nodeId, limit = limit, cursor = cursor)
            val sessions = page.sessions.map {
                // Same fallback chain as search, with the session name added before the generic
                // label.
                val title = it.longTitle?.takeIf(String::isNotBlank)
                    ?: it.shortTitle?.takeIf(String::isNotBlank)
                    ?: it.name?.takeIf(String::isNotBlank)
                    ?: "Conversation ${it.id}"
                SessionSummary(
                    it.id,
                    it.number,
                    title,
                    it.projectName,
                    chatPath(connection, nodeId, it.number, it.id),
                    false,
                    false,
                    it.attentionUnseen ?: false,
                    it.pinned ?: false,
                    it.pinOrder,
                    it.lastMessageAt,
                    it.messageCount
                )
            }
            // nextCursor is passed through for the caller's next page request.
            SessionsLoad(sessions = sessions, nextCursor = page.nextCursor)
        } catch (error: Exception) {
            SessionsLoad(emptyList(), error.message ?: "Could not load this agent's conversations.")
        }
    }

    /**
     * A hub path is built as mount/node/nodeId/chat/key, so mount "/work", node "n1" and number 12
     * give "/work/node/n1/chat/12". The session id replaces a missing number, and a missing node
     * gives null. Direct nodes use the client's resumePath. A new client is built on each call.
     */
    private fun chatPath(connection: Connection, nodeId: String?, number: Long?, sessionId: String): String? {
        val api = api(connection)
        return if (connection.kind == ServerKind.HUB) {
            val mount = ServerAddress.mountPath(api.server)
            nodeId?.let { "$mount/node/$it/chat/${number ?: sessionId}" }
        } else {
            api.resumePath(sessionId, number)
        }
    }

    /**
     * Returns null for an unknown connection id.
     */
    fun chatUrl(connectionId: String, path: String): HttpUrl? = connection(connectionId)?.let(::api)?.chatUrl(path)

    fun setNotificationsEnabled(enabled: Boolean) {
        // The push layer is told first, then the flow and the stored preference are updated.
        PushCenter.noteConsent(enabled)
        notificationsState.value = enabled
        // apply writes the preference in the background, so the flow changes before the write
        // reaches disk.
        getApplication<Application>().getSharedPreferences("mivora_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("notifications_enabled", enabled).apply()
    }

    /**
     * Reads the current states snapshot, not a collected one.
     */
    fun nodes(connectionId: String): List<HubNode> = states.value[connectionId]?.hubNodes.orEmpty()
    /**
     * Takes a states map so callers can pass a collected snapshot; only connections still in the
     * catalog count, in catalog order.
     */
    fun agents(states: Map<String, SourceState>): List<AgentSummary> = connections.flatMap { states[it.id]?.agents.orEmpty() }
    /**
     * Sums counts across catalog connections and skips those without state; running counts of 2
     * and 1 give running 3.
     */
    fun attentionTotals(states: Map<String, SourceState>): Triple<Int, Int, Int> {
        var running = 0
        var input = 0
        var unseen = 0

        connections.forEach { connection ->
            val snapshot = states[connection.id]?.attention ?: return@forEach
            running += snapshot.running
            input += snapshot.inputRequired
            unseen += snapshot.unseen
        }

        return Triple(running, input, unseen)
    }

    /**
     * Flattens attention items across catalog connections in catalog order.
     */
    fun attentionItems(states: Map<String, SourceState>): List<AttentionItem> =
        connections.flatMap { states[it.id]?.attention?.items.orEmpty() }

    /**
     * Replaces the whole state with a sign-in prompt, so cached agents, nodes and attention are
     * dropped.
     */
    private fun onUnauthorized(connectionId: String) {
        credentials.write(connectionId, null)
        credentials.writeSession(connectionId, null)
        clearChatFor(connectionId)
        update(connectionId) {
            SourceState(
                error = "This source no longer accepts the saved token. Sign in again.",
                needsAuth = true
            )
        }
    }

    internal fun update(connectionId: String, transform: (SourceState) -> SourceState) {
        // Builds a new map rather than editing in place, so the StateFlow sees an unequal value
        // and emits it; update retries on a concurrent write, so no change is lost.
        statesState.update { current ->
            current.toMutableMap().also {
                // A missing entry starts from a default SourceState before the transform is
                // applied.
                it[connectionId] = transform(it[connectionId] ?: SourceState())
            }
        }
    }

    /**
     * Publishes the catalog before queuing the save, so lookups such as connection(id) see the
     * change at once. A conflated trySend replaces any unsaved snapshot.
     */
    private fun persist(catalog: ConnectionCatalog) {
        catalogState.value = catalog
        persistence.trySend(catalog)
    }

    /**
     * error and nextCursor are null when unset; on failure sessions is empty and error carries the
     * message.
     */
    data class SessionsLoad(val sessions: List<SessionSummary>, val error: String? = null, val nextCursor: String? = null)

    /**
     * Counts items cleared and failed; error is set when the source was unknown or the hub clear
     * call failed.
     */
    data class AcknowledgeOutcome(val cleared: Int, val failed: Int, val error: String? = null)

    /**
     * A search result with its resolved title and a chat path, which is null when no path can be
     * built.
     */
    data class SearchHit(
        val id: String,
        val title: String,
        val snippet: String?,
        val number: Long?,
        val resumePath: String? = null,
    )

}
