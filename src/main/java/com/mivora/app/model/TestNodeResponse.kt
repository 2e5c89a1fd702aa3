package com.mivora.app.model

import kotlinx.serialization.Serializable

/** Reply of POST /api/nodes/test: the probed node's status, when the Hub could report one. */
@Serializable
data class TestNodeResponse(val status: HubNodeStatus? = null)
