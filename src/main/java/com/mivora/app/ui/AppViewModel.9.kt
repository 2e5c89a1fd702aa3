package com.mivora.app.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.mivora.app.data.Connection
import com.mivora.app.data.ConnectionCatalog
import com.mivora.app.data.CredentialStore
import com.mivora.app.data.ServerAddress
import com.mivora.app.data.ServerKind
import com.mivora.app.model.AgentSummary
import com.mivora.app.model.AttentionItem
import com.mivora.app.model.HubNode
import com.mivora.app.model.SessionSummary
import com.mivora.app.model.SourceState
import com.mivora.app.push.PushCenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val credentials = CredentialStore(application)
    private val catalogState = MutableStateFlow(ConnectionCatalog())
    private val statesState = MutableStateFlow<Map<String, SourceState>>(emptyMap())
    private val states = statesState.asStateFlow()

    /**
     * Conflated: only the newest catalog waits to be saved, so trySend never suspends and a
     * catalog still unsaved when a newer one arrives is dropped.
     */
    private val persistence = Channel<ConnectionCatalog>(Channel.CONFLATED)

    // Mutable + observable so the Notifications switch renders its state and any
    // caller of setNotificationsEnabled updates the UI immediately.
    private val notificationsState = MutableStateFlow(
        application.getSharedPreferences("mivora_settings", Context.MODE_PRIVATE).getBoolean("notifications_enabled", false)
    )
    val notificationsEnabled: StateFlow<Boolean> = notificationsState

    suspend fun sessions(connectionId: String, nodeId: String?, limit: Int = 30, cursor: String? = null): SessionsLoad = withContext(Dispatchers.IO) {
        // Returns before any network call when the connection is gone.
        val connection = connection(connectionId) ?: return@withContext SessionsLoad(emptyList(), error = "This source is no longer saved.")
        try {
            val page = api(connection).sessions(nodeId = nodeId, limit = limit, cursor = cursor)
            val sessions = page.sessions.map {
                // Blank titles fall through like nulls; when all are blank the title becomes
                // "Conversation <id>".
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
            SessionsLoad(sessions = sessions, nextCursor = page.nextCursor)
        } catch (error: Exception) {
            // Any failure yields an empty page with no cursor, so paging stops.
            SessionsLoad(emptyList(), error.message ?: "Could not load this agent's conversations.")
        }
    }

    private fun chatPath(connection: Connection, nodeId: String?, number: Long?, sessionId: String): String? {
        val api = api(connection)
        return if (connection.kind == ServerKind.HUB) {
            val mount = ServerAddress.mountPath(api.server)
            // Hub chats need a node; with no nodeId there is no path. Number wins over id: mount
            // "/m", node "n1", number 7 gives "/m/node/n1/chat/7".
            nodeId?.let { "$mount/node/$it/chat/${number ?: sessionId}" }
        } else {
            api.resumePath(sessionId, number)
        }
    }

    fun chatUrl(connectionId: String, path: String): HttpUrl? = connection(connectionId)?.let(::api)?.chatUrl(path)

    fun setNotificationsEnabled(enabled: Boolean) {
        PushCenter.noteConsent(enabled)
        // The UI switch flips before the preference write, which apply() finishes in the
        // background.
        notificationsState.value = enabled
        getApplication<Application>().getSharedPreferences("mivora_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("notifications_enabled", enabled).apply()
    }

    fun nodes(connectionId: String): List<HubNode> = states.value[connectionId]?.hubNodes.orEmpty()
    fun agents(states: Map<String, SourceState>): List<AgentSummary> = connections.flatMap { states[it.id]?.agents.orEmpty() }
    fun attentionTotals(states: Map<String, SourceState>): Triple<Int, Int, Int> {
        var running = 0
        var input = 0
        var unseen = 0

        // Iterates saved connections, so states for removed sources are not counted; sources
        // without an attention snapshot add nothing.
        connections.forEach { connection ->
            val snapshot = states[connection.id]?.attention ?: return@forEach
            running += snapshot.running
            input += snapshot.inputRequired
            unseen += snapshot.unseen
        }

        return Triple(running, input, unseen)
    }

    fun attentionItems(states: Map<String, SourceState>): List<AttentionItem> =
        connections.flatMap { states[it.id]?.attention?.items.orEmpty() }

    private fun onUnauthorized(connectionId: String) {
        credentials.write(connectionId, null)
        credentials.writeSession(connectionId, null)
        clearChatFor(connectionId)
        // Ignores the previous state, so agents, nodes and attention for this source are dropped
        // along with the credentials.
        update(connectionId) {
            SourceState(
                error = "This source no longer accepts the saved token. Sign in again.",
                needsAttention = true
            )
        }
    }

    private fun update(connectionId: String, transform: (SourceState) -> SourceState) {
        // Builds a new map rather than editing in place, so the StateFlow sees an unequal value
        // and emits it.
        statesState.value = statesState.value.toMutableMap().also {
            // A connection with no entry yet starts from a default SourceState.
            it[connectionId] = transform(it[connectionId] ?: SourceState())
        }
    }

    private fun persist(catalog: ConnectionCatalog) {
        // The in-memory catalog updates at once; saving follows through the channel.
        catalogState.value = catalog
        persistence.trySend(catalog)
    }

    data class SessionsLoad(val sessions: List<SessionSummary>, val error: String? = null, val nextCursor: String? = null)

    data class AcknowledgeOutcome(val cleared: Int, val failed: Int, val error: String? = null)

    data class SearchHit(
        val id: String,
        val title: String,
        val snippet: String?,
        val number: Long?
    )

}
