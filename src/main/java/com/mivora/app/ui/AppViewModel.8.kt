package com.mivora.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.mivora.app.model.AgentSessionPatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {

    suspend fun reorderPinned(connectionId: String, nodeId: String, orderedIds: List<String>): Result<List<String>> =
        withContext(Dispatchers.IO) {
            // An unknown connection id yields a failed Result instead of throwing; errors from the
            // API call are likewise caught by runCatching.
            val c = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            // Returns the pinned ids in the order the server reports back, which may differ from
            // orderedIds.
            runCatching { api(c).reorderPinnedSessions(nodeId, orderedIds).pinned.map { it.id } }
        }

    suspend fun patchSession(connectionId: String, nodeId: String, sessionId: String, patch: AgentSessionPatch): Result<Unit> =
        withContext(Dispatchers.IO) {
            val c = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            runCatching { api(c).patchSession(nodeId, sessionId, patch) }
        }

    /**
     * Runs on the IO dispatcher, so it can be called from the main thread; at most limit hits are
     * requested.
     */
    suspend fun search(connectionId: String, nodeId: String, query: String, limit: Int = 30): Result<List<SearchHit>> =
        withContext(Dispatchers.IO) {
            val c = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            runCatching {
                api(c).searchSessions(nodeId, query, limit).sessions.map { hit ->
                    SearchHit(
                        id = hit.id,
                        // Prefer a non-blank long title, then a non-blank short title, then a generic label.
                        title = hit.longTitle?.takeIf { it.isNotBlank() }
                            ?: hit.shortTitle?.takeIf { it.isNotBlank() }
                            ?: "Conversation ${hit.id}",
                        snippet = hit.snippet,
                        number = hit.number
                    )
                }
            }
        }
}
