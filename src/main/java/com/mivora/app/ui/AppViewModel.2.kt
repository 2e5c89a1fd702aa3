package com.mivora.app.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mivora.app.BuildConfig
import com.mivora.app.data.Connection
import com.mivora.app.data.ConnectionCatalog
import com.mivora.app.data.CredentialStore
import com.mivora.app.data.ServerKind
import com.mivora.app.model.AttentionSnapshot
import com.mivora.app.model.ServerRole
import com.mivora.app.model.SourceState
import com.mivora.app.net.UnauthorizedException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * App state: the catalog of connected servers, and each server's live data.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val credentials = CredentialStore(application)

    private val catalogState: MutableStateFlow<ConnectionCatalog> = MutableStateFlow(store.load())

    /** Re-fetch agents + attention for one source. */
    fun refresh(connectionId: String) {
        val conn = connection(connectionId) ?: return
        val hasToken = !credentials.read(connectionId).isNullOrEmpty()
        // A saved token clears a stale sign-in prompt right away; without one, the previous prompt
        // state is kept until the request settles.
        update(connectionId) { it.copy(loading = true, needsAuth = if (hasToken) false else it.needsAuth) }
        viewModelScope.launch {
            val api = api(conn)
            var errorMessage: String? = null
            var needsAuth = false
            var loginUrl: String? = null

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

            // Hub nodes are fetched only for hubs whose agents call succeeded; a failure here is
            // swallowed so it never marks the whole sync as failed.
            val hubNodes = if (conn.kind == ServerKind.HUB && errorMessage == null) {
                try { api.hubNodes() } catch (e: Exception) { emptyList() }
            } else {
                emptyList()
            }
            // When the agents call failed, attention is skipped rather than spending a second
            // request that would likely fail the same way.
            val attention = if (agents.isEmpty() && errorMessage != null) {
                AttentionSnapshot()
            } else {
                try {
                    api.attention()
                } catch (e: UnauthorizedException) {
                    needsAuth = true
                    // Keep the login URL and message from the agents call if it already set them;
                    // attention only fills gaps.
                    loginUrl = loginUrl ?: e.loginUrl
                    errorMessage = errorMessage ?: e.message
                    AttentionSnapshot()
                } catch (e: Exception) {
                    AttentionSnapshot()
                }
            }

            // Only counts and a failure flag are logged, and only in debug builds.
            if (BuildConfig.DEBUG) {
                Log.d(
                    "MivoRa",
                    "source sync agents=${agents.size} attention=${attention.items.size} " +
                        "input=${attention.inputRequired} unseen=${attention.unseen} failed=${errorMessage != null}",
                )
            }

            // On failure the previous agents, attention and hub nodes stay on screen. Sign-in
            // failure clears attention, and lastSyncedAt only moves on a fully successful agents
            // call.
            update(connectionId) {
                it.copy(
                    loading = false,
                    error = errorMessage,
                    needsAuth = needsAuth,
                    loginUrl = if (needsAuth) loginUrl else null,
                    agents = if (agents.isEmpty() && errorMessage != null) it.agents else agents,
                    attention = when {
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

    /** Probe a typed server URL to work out what kind of server it is (off the main thread). */
    suspend fun detect(rawUrl: String): Result<ProbeResult> = withContext(Dispatchers.IO) {
        val baseUrl = rawUrl.trim().toHttpUrlOrNull()
            ?: return@withContext Result.failure(IllegalArgumentException("Enter a valid server address, for example https://hub.example.com/work/"))
        // Release builds reject anything but HTTPS before the local-host rule is checked, so the
        // message names the stricter rule.
        if (!BuildConfig.DEBUG && baseUrl.scheme != "https") {
            return@withContext Result.failure(
                IllegalArgumentException(
                    "This build requires HTTPS. Enter the server as https://host or just host, with an optional path prefix.",
                ),
            )
        }
        // Debug builds still accept plain HTTP only for local development hosts.
        if (baseUrl.scheme != "https" && !baseUrl.host.isLocalDevelopmentHost()) {
            return@withContext Result.failure(
                IllegalArgumentException(
                    "Plain HTTP is only allowed for local development hosts (localhost, 127.0.0.1, 10.0.2.2).",
                ),
            )
        }
        Result.success(ServerProbe(baseUrl).probe())
    }

    /** Human-readable reason a typed address can't be used. */
    internal fun invalidAddressMessage(raw: String): String {
        val trimmed = raw.trim()
        return when {
            trimmed.isEmpty() -> "Enter a server address."
            // Mirrors the order of checks in detect so the message matches the rule that rejected
            // the address.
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
        val kind = when (probe.role) {
            ServerRole.HUB -> ServerKind.HUB
            ServerRole.DIRECT_NODE -> ServerKind.DIRECT_NODE
            ServerRole.UNKNOWN -> ServerKind.UNKNOWN
        }
        val conn = Connection(
            id = UUID.randomUUID().toString(),
            name = name.ifBlank { defaultSourceName(probe.url) },
            kind = kind,
            baseUrl = probe.url.toString(),
        )
        // The new connection is persisted and selected before its token is stored and its first
        // refresh starts.
        persist(catalogState.value.copy(connections = catalogState.value.connections + conn, selectedId = conn.id))
        if (!token.isNullOrEmpty()) credentials.write(conn.id, token)
        // Fresh state is seeded before refresh so its loading update has an entry to modify.
        update(conn.id) { SourceState() }
        refresh(conn.id)
        return conn
    }

}
