package com.mivora.app.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mivora.app.auth.NativeLogin
import com.mivora.app.data.Connection
import com.mivora.app.data.ServerAddress
import com.mivora.app.data.ServerKind
import com.mivora.app.model.AttentionItem
import com.mivora.app.model.SourceState
import com.mivora.app.push.PushRouting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val statesState = MutableStateFlow<Map<String, SourceState>>(emptyMap())

    /** One-shot native-login attempt currently awaiting the system-browser callback. */
    private var pendingNativeLogin: NativeLogin.Pending? = null

    /** A one-line message from the most recent sign-in attempt. */
    internal val loginMessageState = MutableStateFlow<String?>(null)

    /**
     * Open a Chrome Custom Tab at the server's native-login start endpoint.
     */
    fun signInWithPasskey(connection: Connection, context: Context) {
        val pending = NativeLogin.begin(connection.id)
        // Only one attempt is kept, so starting again replaces the earlier one and its challenge.
        pendingNativeLogin = pending
        loginMessageState.value = null
        val url = NativeLogin.startUrl(connection.url.toHttpUrl(), pending.challenge)
        try {
            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
                .launchUrl(context, Uri.parse(url.toString()))
        } catch (e: Exception) {
            // Dropping the attempt when the tab cannot open means a stray callback reports that
            // nothing was in progress.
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
        // Taking the pending attempt before any check makes each callback usable once, so a
        // repeated or late callback finds nothing in progress.
        pendingNativeLogin = null
        // An unknown connection ends the attempt with no message shown.
        val connection = connection(pending.connectionId) ?: return
        if (pending.expired()) {
            loginMessageState.value = "The sign-in took too long. Retry sign-in."
            return
        }
        // The callback is checked against this attempt's challenge, and a null code is reported as
        // an invalid server response.
        val code = NativeLogin.parseCallback(callback, pending.challenge)
        if (code == null) {
            loginMessageState.value = "The server returned an invalid native login response. Update term-llm and retry."
            return
        }
        viewModelScope.launch {
            try {
                api(connection).exchangeNativeLogin(connection, code, pending)
                update(connection.id) { it.copy(authRequired = false, lastError = null) }
                loginMessageState.value = null
                refresh(connection.id)
            } catch (e: Exception) {
                loginMessageState.value = e.message ?: "Sign-in failed."
            }
        }
    }

    /** Clear the sign-in message. */
    fun clearLoginMessage() { loginMessageState.value = null }

    /** Show a sign-in message. */
    fun postLoginMessage(text: String) { loginMessageState.value = text }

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
                // On failure the item stays in the local list, and only the error is recorded.
                update(item.connectionId) { it.copy(lastError = error.message) }
            }
        }
    }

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
                // A failed mark is ignored, and the refresh below runs whether or not a matching
                // item was found.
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
        val connection = connection(connectionId)
            ?: return@withContext AcknowledgeOutcome(0, 0, "Unknown source")
        val api = api(connection)
        // Hub counts come from the server's reply. On error the outcome carries the message with
        // zero counts.
        if (connection.kind == ServerKind.HUB) {
            try {
                val response = api.clearAttention()
                refresh(connectionId)
                return@withContext AcknowledgeOutcome(response.cleared, response.failed)
            } catch (e: Exception) {
                update(connectionId) { it.copy(lastError = e.message) }
                return@withContext AcknowledgeOutcome(0, 0, e.message)
            }
        }
        // Only items from the last cached state are considered, so anything newer waits for a
        // later call.
        val eligible = statesState.value[connectionId]?.attention?.items
            ?.filter { it.kind == "unseen" && it.canAcknowledge }
            .orEmpty()
        // Nothing eligible returns early without a refresh.
        if (eligible.isEmpty()) {
            return@withContext AcknowledgeOutcome(0, 0, null)
        }
        var cleared = 0
        var failed = 0
        // One failed item does not stop the rest, and the counts record each result before a
        // single refresh.
        for (item in eligible) {
            try {
                api.markSeen(item)
                cleared++
            } catch (e: Exception) {
                failed++
            }
        }
        refresh(connectionId)
        AcknowledgeOutcome(cleared, failed, null)
    }

    fun defaultSourceName(url: HttpUrl): String {
        val mount = ServerAddress.mountPath(url).trim('/')
        // Ports 80 and 443 are dropped whatever the scheme, so example.com on port 8443 gives
        // "example.com:8443" and on port 443 gives "example.com".
        val host = url.host + (if (url.port != 80 && url.port != 443) ":${url.port}" else "")
        return if (mount.isEmpty()) host else "$host/$mount"
    }

}
