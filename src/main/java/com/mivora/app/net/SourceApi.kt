/*
 * Wraps a shared HTTP helper bound to the connection's URL and optional token, and picks hub or
 * direct routes from the connection kind on every call. Each public suspend method switches to the
 * IO dispatcher, encodes request bodies with Wire.json and decodes replies into model types. Hub
 * node lists and direct health and status replies are both turned into AgentSummary lists, and two
 * attention feeds are merged into an AttentionSnapshot. The helper's cookie state, seeded through
 * withSession, and the mount path taken from the server URL are shared by all methods. The mount
 * path builds resume paths and limits which chat URLs are accepted.
 */
package com.mivora.app.net

import com.mivora.app.auth.NativeLogin
import com.mivora.app.data.Connection
import com.mivora.app.data.ServerAddress
import com.mivora.app.data.ServerKind
import com.mivora.app.model.AddNodeResponse
import com.mivora.app.model.AgentSessionPage
import com.mivora.app.model.AgentSessionPatch
import com.mivora.app.model.AgentSummary
import com.mivora.app.model.AttentionItem
import com.mivora.app.model.AttentionResponse
import com.mivora.app.model.AttentionSeenRequest
import com.mivora.app.model.AttentionSnapshot
import com.mivora.app.model.ClearAttentionResponse
import com.mivora.app.model.DelegationsResponse
import com.mivora.app.model.DirectAttentionPage
import com.mivora.app.model.DirectNodeSessionsStatus
import com.mivora.app.model.HealthResponse
import com.mivora.app.model.HubCredential
import com.mivora.app.model.HubCredentialsResponse
import com.mivora.app.model.HubNode
import com.mivora.app.model.HubNodeSession
import com.mivora.app.model.HubRevokeResponse
import com.mivora.app.model.HubSecurityState
import com.mivora.app.model.NodeFormData
import com.mivora.app.model.NodeOrderRequest
import com.mivora.app.model.NodeOrderResponse
import com.mivora.app.model.NodesResponse
import com.mivora.app.model.PinnedOrderRequest
import com.mivora.app.model.PinnedSessionOrder
import com.mivora.app.model.RemovedNodeResponse
import com.mivora.app.model.SeenAttentionResponse
import com.mivora.app.model.SessionSearchResponse
import com.mivora.app.model.SessionSummary
import com.mivora.app.model.TestNodeResponse

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * One typed client for every server surface this app talks to.
 *
 * The source's kind — not the UI — decides which paths are used:
 *
 *  - Hub: `/api/nodes`, `/api/attention`, `/api/attention/seen`,
 *    `/api/attention/clear` and `/node/{nodeId}/v1/sessions`.
 *  - Direct (serve): `/healthz`, `/v1/sessions/status`, `/v1/attention` and
 *    the node-global `/v1/sessions/{id}/attention/seen`.
 */
class SourceApi(
    val connection: Connection,
    private val token: String?,
    private val onUnauthorized: () -> Unit = {},
) {
    // toHttpUrl throws IllegalArgumentException for a string that is not a valid http or https
    // URL, so a malformed connection URL makes construction fail.
    val server: HttpUrl = connection.url.toHttpUrl()
    // A single helper serves every request, so any cookie seeded into it applies to later calls on
    // this instance.
    private val http = SourceHttp(server, token, onUnauthorized)

    // Only a non-null, unexpired cookie is seeded; otherwise nothing changes. It returns this, so
    // it can be chained right after the constructor.
    fun withSession(cookie: NativeLogin.SessionCookie?): SourceApi {
        if (cookie != null && !cookie.expired()) {
            http.seedCookie(NativeLogin.okHttpCookie(server, cookie))
        }
        return this
    }

    // This is read again on each access, and every route choice below depends on it.
    val isHub: Boolean
        get() = connection.kind == ServerKind.HUB

    /** Routable nodes — hub only. */
    suspend fun hubNodes(): List<HubNode> = withContext(Dispatchers.IO) {
        // A direct source has no node registry, so it gets an empty list and no request is made.
        if (!isHub) return@withContext emptyList()
        Wire.json.decodeFromString(NodesResponse.serializer(), http.get("/api/nodes")).nodes
    }

    /** Every session this source reports, normalized safely. */
    suspend fun agents(): List<AgentSummary> = withContext(Dispatchers.IO) {
        // The helpers run inside this IO context, so they call the HTTP helper directly.
        if (isHub) hubAgents() else directAgents()
    }

    private suspend fun hubAgents(): List<AgentSummary> {
        // One request returns every node, and each node becomes exactly one AgentSummary.
        val nodes = Wire.json.decodeFromString(NodesResponse.serializer(), http.get("/api/nodes")).nodes
        return nodes.map { node ->
            val sessions = LinkedHashSet<SessionSummary>()
            node.sessions?.active?.forEach { sessions += it.toSummary() }
            node.sessions?.recent?.forEach { sessions += it.toSummary() }
            // A node with no status is shown as unreachable with state "unknown". Missing session
            // counts become 0, and blank paths become null.
            AgentSummary(
                connectionId = connection.id,
                connectionName = connection.name,
                kind = connection.kind,
                nodeId = node.id,
                name = node.name,
                reachable = node.status?.reachable == true,
                state = node.status?.state ?: "unknown",
                version = node.status?.version,
                activeCount = node.sessions?.activeCount ?: 0,
                inputRequiredCount = node.sessions?.inputRequiredCount ?: 0,
                unseenCount = node.sessions?.unseenCount ?: 0,
                sessions = sessions.toList(),
                newSessionPath = node.newSessionPath.takeIf { it.isNotBlank() },
                proxyPath = node.proxyPath.takeIf { it.isNotBlank() },
                hasToken = node.hasToken,
                diagnostics = node.diagnostics.map { it.message },
            )
        }
    }

    private suspend fun directAgents(): List<AgentSummary> {
        // Health and status failures are caught separately, so a failing /healthz still lists
        // sessions and the reverse also holds. Only ApiException is caught; other exceptions
        // propagate.
        val health = try {
            Wire.json.decodeFromString(HealthResponse.serializer(), http.get("/healthz"))
        } catch (_: ApiException) {
            null
        }
        val statusSessions = try {
            sessionsStatus()
        } catch (_: ApiException) {
            DirectNodeSessionsStatus()
        }

        // The title falls back from the long title to the short title to "Conversation <id>". For
        // example, long "" and short "Fix build" gives "Fix build".
        val sessions = statusSessions.sessions.map { entry ->
            SessionSummary(
                id = entry.id,
                number = entry.number,
                title = entry.longTitle?.takeIf(String::isNotBlank)
                    ?: entry.shortTitle.takeIf(String::isNotBlank)
                    ?: "Conversation ${entry.id}",
                projectName = entry.projectName,
                resumePath = resumePath(entry.id, entry.number),
                activeRun = entry.activeRun ?: false,
                inputRequired = entry.interactionRequired ?: false,
                unseen = entry.attentionUnseen ?: false,
                pinned = entry.pinned ?: false,
                pinOrder = entry.pinOrder,
                lastMessageAt = entry.lastMessageAt,
                messageCount = entry.messageCount,
            )
        }

        // A direct source always yields exactly one summary with no node id. It counts as
        // reachable only when health status is exactly "ok". Counts include only entries whose
        // flag is explicitly true.
        return listOf(
            AgentSummary(
                connectionId = connection.id,
                connectionName = connection.name,
                kind = connection.kind,
                nodeId = null,
                name = health?.agent?.takeIf { it.isNotBlank() } ?: connection.name,
                reachable = health?.status == "ok",
                state = if (health?.status == "ok") "ok" else "unreachable",
                version = health?.version,
                activeCount = statusSessions.sessions.count { it.activeRun == true },
                inputRequiredCount = statusSessions.sessions.count { it.interactionRequired == true },
                unseenCount = statusSessions.sessions.count { it.attentionUnseen == true },
                sessions = sessions,
                newSessionPath = mountRoot(),
                proxyPath = mountRoot(),
                hasToken = !token.isNullOrEmpty(),
            ),
        )
    }

    // This is also called from directAgents, and the nested IO context there is harmless.
    suspend fun sessionsStatus(): DirectNodeSessionsStatus = withContext(Dispatchers.IO) {
        Wire.json.decodeFromString(DirectNodeSessionsStatus.serializer(), http.get("/v1/sessions/status"))
    }

    suspend fun sessions(
        nodeId: String?,
        limit: Int = 30,
        cursor: String? = null,
    ): AgentSessionPage = withContext(Dispatchers.IO) {
        // The limit is clamped to 1..100, so 0 becomes 1 and 250 becomes 100, and every request
        // asks for all scopes.
        val query = StringBuilder("scope=all&limit=${limit.coerceIn(1, 100)}")
        // The cursor is percent-encoded and appended only when it is non-empty.
        if (!cursor.isNullOrEmpty()) query.append("&cursor=").append(cursor.percentEncode())
        val path = if (isHub) {
            // An unsafe or missing node id returns an empty page without a request. patchSession
            // throws in the same case.
            if (nodeId == null || !isSafeNodeId(nodeId)) {
                return@withContext AgentSessionPage()
            }
            "/node/$nodeId/v1/sessions?$query"
        } else {
            "/v1/sessions?$query"
        }
        // The query string built above always exists, so split yields a path and a query for
        // http.get's separate arguments.
        val split = path.split("?", limit = 2)
        Wire.json.decodeFromString(
            AgentSessionPage.serializer(),
            http.get(split[0], split.getOrNull(1)),
        )
    }

    suspend fun searchSessions(
        nodeId: String?,
        query: String,
        limit: Int = 50,
    ): SessionSearchResponse = withContext(Dispatchers.IO) {
        // The search limit is clamped to 1..50. A query of "a b" is sent as q=a%20b.
        val encoded = "q=${query.percentEncode()}&limit=${limit.coerceIn(1, 50)}"
        val path = if (isHub) {
            if (nodeId == null || !isSafeNodeId(nodeId)) {
                return@withContext SessionSearchResponse()
            }
            "/node/$nodeId/v1/sessions/search?$encoded"
        } else {
            "/v1/sessions/search?$encoded"
        }
        val split = path.split("?", limit = 2)
        Wire.json.decodeFromString(
            SessionSearchResponse.serializer(),
            http.get(split[0], split.getOrNull(1)),
        )
    }

    suspend fun patchSession(
        nodeId: String?,
        sessionId: String,
        patch: AgentSessionPatch,
    ) = withContext(Dispatchers.IO) {
        // The hub path gets its node id from sessionPathNode, which throws ApiException with code
        // 0 for an unsafe id before any request.
        val body = Wire.json.encodeToString(AgentSessionPatch.serializer(), patch)
        val path = if (isHub) {
            "/node/${sessionPathNode(nodeId)}/v1/sessions/${sessionId.pathEncode()}"
        } else {
            "/v1/sessions/${sessionId.pathEncode()}"
        }
        // The response body is ignored. The explicit Unit fixes the lambda's result type no matter
        // what patch returns.
        http.patch(path, body)
        Unit
    }

    suspend fun reorderPinnedSessions(
        nodeId: String?,
        sessionIds: List<String>,
    ): PinnedSessionOrder = withContext(Dispatchers.IO) {
        // The ids are sent in the given order, and the server's resulting order is decoded and
        // returned.
        val body = Wire.json.encodeToString(
            PinnedOrderRequest.serializer(),
            PinnedOrderRequest(sessionIds),
        )
        val path = if (isHub) {
            "/node/${sessionPathNode(nodeId)}/v1/sessions/pinned-order"
        } else {
            "/v1/sessions/pinned-order"
        }
        Wire.json.decodeFromString(PinnedSessionOrder.serializer(), http.patch(path, body))
    }

    // ── Hub administration ───────────────────────────────────────────────
    //
    // Each operation re-checks the connection kind: these routes exist only on
    // a hub, and a direct source must never accidentally reach them.

    suspend fun testHubNode(form: NodeFormData): TestNodeResponse = withContext(Dispatchers.IO) {
        // requireHub runs before the request, so a direct source fails locally and these routes
        // are never reached.
        requireHub()
        Wire.json.decodeFromString(
            TestNodeResponse.serializer(),
            http.post("/api/nodes/test", Wire.json.encodeToString(NodeFormData.serializer(), form)),
        )
    }

    suspend fun addHubNode(form: NodeFormData): AddNodeResponse = withContext(Dispatchers.IO) {
        requireHub()
        Wire.json.decodeFromString(
            AddNodeResponse.serializer(),
            http.post("/api/nodes", Wire.json.encodeToString(NodeFormData.serializer(), form)),
        )
    }

    // The node id is path-encoded here rather than checked with isSafeNodeId.
    suspend fun removeHubNode(nodeId: String): RemovedNodeResponse = withContext(Dispatchers.IO) {
        requireHub()
        Wire.json.decodeFromString(
            RemovedNodeResponse.serializer(),
            http.delete("/api/nodes/${nodeId.pathEncode()}"),
        )
    }

    // The requested node order is sent as a PATCH, and the server's reply is decoded.
    suspend fun reorderHubNodes(nodeIds: List<String>): NodeOrderResponse = withContext(Dispatchers.IO) {
        requireHub()
        Wire.json.decodeFromString(
            NodeOrderResponse.serializer(),
            http.patch(
                "/api/nodes/order",
                Wire.json.encodeToString(NodeOrderRequest.serializer(), NodeOrderRequest(nodeIds)),
            ),
        )
    }

    suspend fun hubSecurity(): HubSecurityState = withContext(Dispatchers.IO) {
        requireHub()
        // The current hub auth session state is read from /api/auth/session.
        Wire.json.decodeFromString(HubSecurityState.serializer(), http.get("/api/auth/session"))
    }

    suspend fun hubCredentials(): List<HubCredential> = withContext(Dispatchers.IO) {
        requireHub()
        Wire.json.decodeFromString(
            HubCredentialsResponse.serializer(),
            http.get("/api/auth/credentials"),
        ).credentials
    }

    suspend fun hubLogout() = withContext(Dispatchers.IO) {
        requireHub()
        // The logout reply is not parsed, and the call returns Unit.
        http.post("/api/auth/logout")
        Unit
    }

    suspend fun hubRevokeOtherSessions(): Int = withContext(Dispatchers.IO) {
        requireHub()
        // Only the revoked count is returned from the decoded reply.
        Wire.json.decodeFromString(
            HubRevokeResponse.serializer(),
            http.post("/api/auth/sessions/revoke-others"),
        ).revoked
    }

    /**
     * Delegation status — hub only. Re-checks the kind, like every
     * administration operation here.
     */
    suspend fun delegations(): DelegationsResponse = withContext(Dispatchers.IO) {
        requireHub()
        Wire.json.decodeFromString(
            DelegationsResponse.serializer(),
            http.get("/api/delegations"),
        )
    }

    private fun requireHub() {
        // error() throws IllegalStateException with this message.
        if (!isHub) error("Hub administration is only available for a Hub source.")
    }

    suspend fun attention(limit: Int = 500): AttentionSnapshot = withContext(Dispatchers.IO) {
        // Both helpers return the same snapshot shape, so callers don't branch on kind.
        if (isHub) hubAttention(limit) else directAttention(limit)
    }

    private fun hubAttention(limit: Int): AttentionSnapshot {
        // One request with the limit clamped to 1..500 returns both lists, input-required items
        // and the unseen inbox.
        val response = Wire.json.decodeFromString(
            AttentionResponse.serializer(),
            http.get("/api/attention", "limit=${limit.coerceIn(1, 500)}"),
        )
        val items = mutableListOf<AttentionItem>()
        // Input-required items carry no store instance and use attentionSeq 0. A resume path is
        // kept only if it resolves inside this source's mount.
        response.inputRequired.forEach { item ->
            items += AttentionItem(
                connectionId = connection.id,
                connectionName = connection.name,
                nodeId = item.nodeId,
                nodeName = item.nodeName,
                sessionId = item.sessionId,
                sessionNumber = item.sessionNumber?.toLong(),
                storeInstanceId = null,
                attentionSeq = 0,
                kind = "input_required",
                title = item.title,
                outcome = null,
                resumePath = item.resumePath.validatedPath(),
                pendingInteractionCount = item.pendingInteractionCount,
            )
        }
        // Inbox items keep their store instance id and attention sequence, which markSeen sends
        // back to the hub.
        response.inbox.forEach { item ->
            items += AttentionItem(
                connectionId = connection.id,
                connectionName = connection.name,
                nodeId = item.nodeId,
                nodeName = item.nodeName,
                sessionId = item.sessionId,
                sessionNumber = item.sessionNumber?.toLong(),
                storeInstanceId = item.storeInstanceId,
                attentionSeq = item.attentionSeq,
                kind = "unseen",
                title = item.title,
                outcome = item.outcome,
                resumePath = item.resumePath.validatedPath(),
            )
        }
        // The totals come from the server rather than from the list sizes, so they can exceed the
        // number of items returned.
        return AttentionSnapshot(
            items = items,
            running = response.totalRunning,
            inputRequired = response.totalInputRequired,
            unseen = response.totalUnseen,
            hasMore = response.hasMore,
        )
    }

    private fun directAttention(limit: Int): AttentionSnapshot {
        // The limit is split between two requests, so 500 becomes 250 each. A limit of 1 gives 0,
        // which is raised to 1, so up to 2 items can come back.
        val pageLimit = (limit / 2).coerceAtLeast(1)
        val input = fetchDirectAttentionPage("input_required", pageLimit)
        val unseen = fetchDirectAttentionPage("unseen", pageLimit)
        val items = mutableListOf<AttentionItem>()
        // Input-required items come first, then unseen ones. The title falls back from long to
        // short title to the session id.
        input.items.forEach { item ->
            items += AttentionItem(
                connectionId = connection.id,
                connectionName = connection.name,
                nodeId = null,
                nodeName = connection.name,
                sessionId = item.sessionId,
                sessionNumber = item.sessionNumber,
                storeInstanceId = input.storeInstanceId,
                attentionSeq = (item.attentionSeq ?: 0L).toInt(),
                kind = "input_required",
                title = item.longTitle?.takeIf(String::isNotBlank) ?: item.shortTitle?.takeIf(String::isNotBlank) ?: item.sessionId,
                outcome = item.outcome,
                resumePath = resumePath(item.sessionId, item.sessionNumber),
                pendingInteractionCount = item.pendingInteractionCount ?: 0,
            )
        }
        // An unseen item with no outcome shows its lifecycle state instead.
        unseen.items.forEach { item ->
            items += AttentionItem(
                connectionId = connection.id,
                connectionName = connection.name,
                nodeId = null,
                nodeName = connection.name,
                sessionId = item.sessionId,
                sessionNumber = item.sessionNumber,
                storeInstanceId = unseen.storeInstanceId,
                attentionSeq = (item.attentionSeq ?: 0L).toInt(),
                kind = "unseen",
                title = item.longTitle?.takeIf(String::isNotBlank) ?: item.shortTitle?.takeIf(String::isNotBlank) ?: item.sessionId,
                outcome = item.outcome ?: item.lifecycleState,
                resumePath = resumePath(item.sessionId, item.sessionNumber),
            )
        }
        // running is always 0 here. The other two counts are page sizes, capped by pageLimit, and
        // hasMore is true if either page has more.
        return AttentionSnapshot(
            items = items,
            running = 0,
            inputRequired = input.items.size,
            unseen = unseen.items.size,
            hasMore = input.hasMore || unseen.hasMore,
        )
    }

    private fun fetchDirectAttentionPage(kind: String, limit: Int): DirectAttentionPage {
        // The kind is inserted as given and the limit is clamped again to 1..500.
        return Wire.json.decodeFromString(
            DirectAttentionPage.serializer(),
            http.get("/v1/attention", "kind=$kind&limit=${limit.coerceIn(1, 500)}"),
        )
    }

    suspend fun markSeen(item: AttentionItem): SeenAttentionResponse = withContext(Dispatchers.IO) {
        // The hub acknowledgement sends the item's store instance, with an empty string if it is
        // null, along with the session and sequence, and decodes the server's reply.
        if (isHub) {
            val request = AttentionSeenRequest(
                storeInstanceId = item.storeInstanceId.orEmpty(),
                sessionId = item.sessionId,
                attentionSeq = item.attentionSeq,
            )
            http.post(
                "/api/attention/seen",
                Wire.json.encodeToString(AttentionSeenRequest.serializer(), request),
            ).let { Wire.json.decodeFromString(SeenAttentionResponse.serializer(), it) }
        } else {
            // The direct body is built by hand, with quote() escaping the store id and the
            // sequence sent as through_seq.
            val body =
                """{"store_instance_id":${quote(item.storeInstanceId.orEmpty())},"through_seq":${item.attentionSeq}}"""
            // An empty session id would produce the path /v1/sessions//attention/seen, so it is
            // rejected before any request.
            if (item.sessionId.isEmpty()) {
                throw IllegalArgumentException("Invalid session identifier for attention acknowledgement.")
            }
            // The extra header sends the attention source value "phone" with the acknowledgement.
            http.post(
                "/v1/sessions/${item.sessionId.pathEncode()}/attention/seen",
                body,
                mapOf("X-Term-LLM-Attention-Source" to "phone"),
            )
            // The direct reply is not parsed, and the result always reports one cleared item.
            SeenAttentionResponse(cleared = 1)
        }
    }

    suspend fun clearAttention(): ClearAttentionResponse = withContext(Dispatchers.IO) {
        // Direct sources fail locally with code 501 and no request is made.
        if (!isHub) throw ApiException(501, "Bulk attention clear is unavailable on a direct connection.")
        // The bulk clear posts an empty JSON object and decodes the hub's reply.
        http.post("/api/attention/clear", "{}").let {
            Wire.json.decodeFromString(ClearAttentionResponse.serializer(), it)
        }
    }

    // This is computed once during construction, after server is set, from the server URL's mount.
    private val mountPath: String = ServerAddress.mountPath(server)

    // A mount of "/agent" gives "/agent/", and an empty mount gives "/".
    fun mountRoot(): String = if (mountPath.isNotEmpty()) "$mountPath/" else "/"

    // A positive session number is preferred, so number 12 under mount "/agent" gives
    // "/agent/chat/12". A null or non-positive number uses the raw session id, which is not
    // encoded.
    fun resumePath(sessionId: String, sessionNumber: Long?): String {
        val suffix = sessionNumber?.takeIf { number -> number > 0L }?.toString() ?: sessionId
        return "$mountPath/chat/$suffix"
    }

    /**
     * A chat URL is navigable only if it resolves inside this source's mount;
     * anything else yields null.
     */
    fun chatUrl(pathWithMount: String): HttpUrl? {
        // The result is null if the helper cannot resolve the path or the resolved URL lies
        // outside this server's mount.
        val absolute = http.urlForAbsolute(pathWithMount) ?: return null
        if (!ServerAddress.isWithinMount(absolute, server)) return null
        return absolute
    }

    // A blank path or one that fails chatUrl becomes null, so hub-supplied resume paths can't
    // point off the mount.
    private fun String.validatedPath(): String? = takeIf { it.isNotBlank() && chatUrl(this) != null }

    // Hub node sessions are mapped with unseen false and no project name. Titles fall back the
    // same way as in directAgents.
    private fun HubNodeSession.toSummary(): SessionSummary = SessionSummary(
        id = id,
        number = number?.toLong(),
        title = longTitle?.takeIf(String::isNotBlank)
            ?: shortTitle.takeIf(String::isNotBlank)
            ?: "Conversation $id",
        projectName = null,
        resumePath = resumePath.takeIf { it.isNotBlank() },
        activeRun = activeRun ?: false,
        inputRequired = interactionRequired ?: false,
        unseen = false,
        pinned = pinned ?: false,
        messageCount = messageCount,
        lastMessageAt = lastMessageAt,
    )

    // Unlike sessions and searchSessions, which return empty results, this throws ApiException
    // with code 0 for a missing or unsafe node id.
    private fun sessionPathNode(nodeId: String?): String {
        if (nodeId == null || !isSafeNodeId(nodeId)) {
            throw ApiException(0, "Invalid node identifier.")
        }
        return nodeId
    }

    // Empty, "." and ".." are rejected so the id can't form a dot segment in /node/{id}/.
    // Char.isLetterOrDigit also accepts non-ASCII letters, and "a..b" passes.
    private fun isSafeNodeId(id: String): Boolean =
        id.isNotEmpty() &&
            id != "." &&
            id != ".." &&
            id.all { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }

    // URLEncoder form-encodes, turning a space into "+" and a literal "+" into "%2B". Replacing
    // "+" afterward therefore only affects spaces: "a b+c" gives "a%20b%2Bc".
    private fun String.pathEncode(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

    // This encodes exactly like pathEncode and is used for query values.
    private fun String.percentEncode(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

    // Backslashes are escaped first so the later escapes aren't doubled. For example, a"b becomes
    // "a\"b" and a line break becomes \n.
    private fun quote(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\""
}
