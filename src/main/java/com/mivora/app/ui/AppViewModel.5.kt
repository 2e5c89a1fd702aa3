package com.mivora.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.mivora.app.model.AddNodeResponse
import com.mivora.app.model.HubNodeStatus
import com.mivora.app.model.NodeFormData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // Hub node calls that test, add and remove nodes on a connection's source, off the main thread.

    suspend fun testHubNode(connectionId: String, form: NodeFormData): Result<HubNodeStatus> =
        withContext(Dispatchers.IO) {
            // An unknown connection id yields a failed Result rather than throwing, and no network
            // call is made.
            val connection = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            runCatching { api(connection).testHubNode(form).status }
        }

    suspend fun addHubNode(connectionId: String, form: NodeFormData): Result<AddNodeResponse> =
        withContext(Dispatchers.IO) {
            val connection = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            runCatching {
                // Refresh runs only after the add returns; if refresh throws, the whole Result
                // fails even though the node was already added.
                api(connection).addHubNode(form).also {
                    refresh(connectionId)
                }
            }
        }

    suspend fun removeHubNode(connectionId: String, nodeId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            val connection = connection(connectionId) ?: return@withContext Result.failure(IllegalStateException("Unknown source"))
            runCatching {
                // Same order as add: refresh follows a completed removal, and its errors fail the
                // Result.
                api(connection).removeHubNode(nodeId)
                refresh(connectionId)
            }
        }
}
