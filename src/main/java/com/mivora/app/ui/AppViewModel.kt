package com.mivora.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.mivora.app.auth.NativeLogin
import com.mivora.app.data.Connection
import com.mivora.app.data.ConnectionCatalog
import com.mivora.app.data.ConnectionStore
import com.mivora.app.data.CredentialStore
import com.mivora.app.listen.PlayerHub
import com.mivora.app.model.SourceState
import com.mivora.app.net.SourceApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppViewModel(
    app: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(app) {
    private val store = ConnectionStore(app)
    private val credentials = CredentialStore(app)

    private val _catalog = MutableStateFlow(ConnectionCatalog())
    val catalog: StateFlow<ConnectionCatalog> = _catalog.asStateFlow()

    private val _states = MutableStateFlow<Map<String, SourceState>>(emptyMap())
    val states: StateFlow<Map<String, SourceState>> = _states.asStateFlow()

    private val _settingsReady = MutableStateFlow(false)
    val settingsReady: StateFlow<Boolean> = _settingsReady.asStateFlow()

    private val _notificationsEnabled = MutableStateFlow(false)
    val notificationsEnabled: StateFlow<Boolean> = _notificationsEnabled.asStateFlow()

    /** Single writer for connection edits: catalog snapshots are saved one at a time, keeping only the latest pending one. */
    private val persistence = Channel<ConnectionCatalog>(Channel.CONFLATED)

    init {
        // With nothing saved, the shelf starts visible.
        PlayerHub.shelfVisible.value = savedState.get<Boolean>("shelf_visible") ?: true

        viewModelScope.launch(Dispatchers.IO) {
            // This loop runs until the view model's scope is cancelled. A snapshot still queued at
            // that moment is never saved.
            for (snapshot in persistence) store.save(snapshot)
        }

        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) { store.load() }
            _catalog.value = loaded
            // Ready is raised only after the loaded catalog is published, so observers never see
            // ready with the empty default.
            _settingsReady.value = true
            // This runs only after the catalog has loaded. Before that, `connections` is empty and
            // `refreshAll` would refresh nothing.
            refreshAll()
        }
    }

    /** Chat target restored from saved state, if both source and path were saved. */
    private val _chatTarget = MutableStateFlow(
        savedState.get<String>("chat_source")?.let { source ->
            savedState.get<String>("chat_path")?.let { source to it }
        }
    )

    /** Chat target to open, as connection id and path. */
    val chatTarget: StateFlow<Pair<String, String>?> = _chatTarget.asStateFlow()

    /** Message from a native login, if any. */
    private val _loginMessage = MutableStateFlow<String?>(null)
    val loginMessage: StateFlow<String?> = _loginMessage.asStateFlow()

    /** The pending native login, held in memory only. */
    private var pendingNativeLogin: NativeLogin.Pending? = null

    /** Receives session cookies collected by a native login for a connection. */
    private var sessionCookieSink: ((Connection, NativeLogin.SessionCookie) -> Unit)? = null

    /** Persists whether the shelf is shown. */
    fun saveShelfVisibility(visible: Boolean) = savedState.set("shelf_visible", visible)

    /**
     * This reflects the current catalog snapshot on each read, not a copy taken once.
     */
    val connections: List<Connection> get() = catalog.value.connections

    fun connection(id: String): Connection? = connections.firstOrNull { it.id == id }

    fun openChat(connectionId: String, path: String) {
        savedState.set("chat_source", connectionId)
        // Only the path before any query or fragment is saved, so a target restored after process
        // death lacks them, while the in-memory target below keeps the full path.
        savedState.set("chat_path", path.substringBefore('?').substringBefore('#'))
        _chatTarget.value = connectionId to path
    }

    fun lastAgentForChat(): Pair<String, String>? {
        val agent = agents(_states.value).firstOrNull { it.reachable } ?: return null
        // The new-session path wins over the proxy path. An agent with neither yields null, and no
        // other reachable agent is tried.
        val path = agent.newSessionPath ?: agent.proxyPath ?: return null
        return agent.connectionId to path
    }

    fun token(connectionId: String): String? = credentials.read(connectionId)

    // Builds an API client whose 401 callback reports back to this model.
    fun api(connection: Connection): SourceApi =
        SourceApi(connection = connection, token = credentials.read(connection.id)) {
            onUnauthorized(connection.id)
        }.withSession(credentials.readSession(connection.id))

    fun refreshAll() = connections.forEach { refresh(it.id) }
}
