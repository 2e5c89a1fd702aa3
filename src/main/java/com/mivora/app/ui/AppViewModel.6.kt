package com.mivora.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.mivora.app.model.HubCredential
import com.mivora.app.model.HubSecurityState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // Hub calls run on the IO dispatcher and report failures through Result.
    suspend fun reorderHubNodes(connectionId: String, nodeIds: List<String>): Result<List<String>> =
        withContext(Dispatchers.IO) {
            // An unknown connection id fails here before any hub call is made.
            val connection = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            runCatching {
                val order = api(connection).reorderHubNodes(nodeIds)
                // The refresh runs only after the reorder call returns, and because it sits inside
                // runCatching, a refresh error makes the whole result a failure.
                refresh(connectionId)
                // This returns the order the hub reports back, not the requested nodeIds.
                order.nodeIds
            }
        }

    suspend fun hubSecurity(connectionId: String): Result<HubSecurityState> =
        withContext(Dispatchers.IO) {
            val connection = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            runCatching { api(connection).hubSecurity() }
        }

    suspend fun hubCredentials(connectionId: String): Result<List<HubCredential>> =
        withContext(Dispatchers.IO) {
            val connection = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            runCatching { api(connection).hubCredentials() }
        }
}
