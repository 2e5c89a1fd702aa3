package com.mivora.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.mivora.app.data.CredentialStore
import com.mivora.app.model.HubDelegation
import com.mivora.app.model.SourceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Hub calls that revoke other sessions, sign out, and list delegations. Each runs on the
// IO dispatcher and reports its outcome as a Result.
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val credentials = CredentialStore(application)

    suspend fun hubRevokeOthers(connectionId: String): Result<Int> = withContext(Dispatchers.IO) {
        // An unknown connection id fails at once without contacting the Hub.
        val c = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
        runCatching { api(c).hubRevokeOtherSessions() }
    }

    suspend fun hubLogout(connectionId: String): Result<Unit> = withContext(Dispatchers.IO) {
        val c = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
        runCatching {
            // The Hub sign-out runs first, so if it throws, the stored credentials, session and
            // chat stay as they were and the failure is returned.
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
        // Only the inner delegation list is returned; the rest of the response is dropped.
        runCatching { api(c).delegations().delegations }
    }
}
