/*
 * Shows one agent's conversations and lets the user open, search, pin, reorder, rename and archive
 * them. History comes in cursor pages from the view model and is merged with the sessions already
 * on the polled source state. The merged list drives the session rows, the count and the empty
 * state. Each action runs in a coroutine, writes its outcome to a shared message, and on success
 * bumps reloadKey so the first page is fetched again. Long-pressing a row sets actionTarget, which
 * opens the action dialog, and Rename hands over to a second dialog through renameTarget.
 */
package com.mivora.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivora.app.model.AgentSessionPatch
import com.mivora.app.model.AgentSummary
import com.mivora.app.model.SessionSummary
import com.mivora.app.model.SourceState
import kotlinx.coroutines.launch

/**
 * Detail screen for one agent of a source: its conversations (the sessions
 * already on the source state plus cursor-paged history from
 * [AppViewModel.sessions]), a search across them, a button to start a new
 * chat, and long-press actions to pin, reorder, rename or archive a
 * conversation. Results of those actions are shown as a message at the top
 * of the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentDetailScreen(
    vm: AppViewModel,
    states: Map<String, SourceState>,
    connectionId: String,
    nodeId: String?,
    onBack: () -> Unit,
    onOpenChat: (connectionId: String, path: String) -> Unit,
) {
    // Coroutines launched from this scope are tied to the composition, so a pending patch, search
    // or page load is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val state = states[connectionId]
    // The agent is null when the source has no state yet or no agent has this nodeId; a null
    // nodeId matches only an agent whose nodeId is also null.
    val agent: AgentSummary? = state?.agents?.firstOrNull { it.nodeId == nodeId }

    // These three are keyed on connectionId and nodeId, so switching to another agent discards the
    // old history and cursor. A null history means the first page has not come back yet, which is
    // what shows the spinner.
    var history by remember(connectionId, nodeId) { mutableStateOf<AppViewModel.SessionsLoad?>(null) }
    var paged by remember(connectionId, nodeId) { mutableStateOf<List<SessionSummary>>(emptyList()) }
    var cursor by remember(connectionId, nodeId) { mutableStateOf<String?>(null) }
    var loadingMore by remember { mutableStateOf(false) }
    var reloadKey by remember { mutableStateOf(0) }
    // Only the query uses rememberSaveable, so it survives recreation while the hits, dialogs and
    // message are lost.
    var query by rememberSaveable(connectionId, nodeId) { mutableStateOf("") }
    var searchHits by remember { mutableStateOf<List<AppViewModel.SearchHit>?>(null) }
    var actionTarget by remember { mutableStateOf<SessionSummary?>(null) }
    var renameTarget by remember { mutableStateOf<SessionSummary?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // Loads the first history page. Keys on reloadKey too so a refresh or a
    // successful session change retriggers it.
    LaunchedEffect(connectionId, nodeId, reloadKey) {
        // Called without a cursor, so this always asks for the first page.
        val load = vm.sessions(connectionId, nodeId)
        history = load
        // Replaces paged outright, so any pages added with Load more are dropped on every reload.
        paged = load.sessions
        cursor = load.nextCursor
    }

    // Loaded pages plus dashboard sessions, de-duplicated by id: pinned
    // first in pin order, then the most recent. A loaded page is fresher and
    // carries the pin order, so it wins; the dashboard adds its run flags.
    val fromPoll = agent?.sessions ?: emptyList()
    val live = fromPoll.associateBy { it.id }
    // For example, if page item s1 has activeRun false but the polled s1 has activeRun true, fresh
    // holds the page's s1 with activeRun true and every other field from the page.
    val fresh = paged.map { s -> live[s.id]?.let { s.copy(activeRun = it.activeRun, inputRequired = it.inputRequired) } ?: s }
    // Putting fresh before fromPoll makes distinctBy keep the page copy. With pinned A (pinOrder
    // 2), pinned B (no pinOrder), unpinned C (lastMessageAt 500) and D (900), the order is A, B,
    // D, C.
    val merged = (fresh + fromPoll).distinctBy { it.id }.sortedWith(
        compareByDescending<SessionSummary> { it.pinned }
            .thenBy { it.pinOrder ?: Long.MAX_VALUE }
            .thenByDescending { it.lastMessageAt ?: 0L }
    )

    // patchSession returns a Result, and the message is set on failure as well as on success. On
    // success, bumping reloadKey reruns the first-page load.
    fun applyPatch(session: SessionSummary, patch: AgentSessionPatch, label: String) {
        scope.launch {
            val result = vm.patchSession(connectionId, nodeId, session.id, patch)
            message = if (result.isSuccess) label else "Failed: ${result.exceptionOrNull()?.message ?: "unknown"}"
            // The dashboard sessions are refreshed too, or an archived one stays listed.
            if (result.isSuccess) { reloadKey++; vm.refresh(connectionId) }
        }
    }

    // Moves a pinned session by delta places among the pinned ones and saves the new order.
    fun movePinned(session: SessionSummary, delta: Int) {
        // Works on merged, so the pinned sessions of every loaded page and of the dashboard take
        // part.
        val pinned = merged.filter { it.pinned }
        val index = pinned.indexOfFirst { it.id == session.id }
        val target = index + delta
        // Moving the first one up or the last one down returns silently, with no request and no
        // message.
        if (index < 0 || target !in pinned.indices) return
        val ids = pinned.map { it.id }.toMutableList()
        // With pinned ids [a, b, c] and c moved by -1, index is 2 and target 1; removeAt(2) takes
        // c and add(1, c) gives [a, c, b].
        ids.add(target, ids.removeAt(index))
        scope.launch {
            // The whole pinned id list is sent in its new order, not only the moved id.
            val result = vm.reorderPinned(connectionId, nodeId, ids)
            message = if (result.isSuccess) "Pinned order saved" else "Reorder failed: ${result.exceptionOrNull()?.message ?: ""}"
            // Unlike applyPatch, only the history reloads here; the dashboard sessions are not
            // refreshed.
            if (result.isSuccess) reloadKey++
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(agent?.name ?: "Agent")
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { reloadKey++; vm.refresh(connectionId) }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // New conversation.
            item {
                // newSessionPath is preferred and proxyPath is the fallback. If the agent is
                // missing or has neither path, the tap does nothing.
                Button(
                    onClick = {
                        agent?.newSessionPath?.let { onOpenChat(connectionId, it) }
                            ?: agent?.proxyPath?.let { onOpenChat(connectionId, it) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("New conversation") }
            }

            // Search across this source's conversations.
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Search conversations") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = {
                        if (query.isNotBlank()) {
                            // The Search button appears only for a non-blank query, and searching
                            // runs only on a tap, not while typing. A failed search leaves any
                            // earlier hits on screen.
                            TextButton(onClick = {
                                scope.launch {
                                    vm.search(connectionId, nodeId, query)
                                        .onSuccess { searchHits = it }
                                        .onFailure { message = "Search failed: ${it.message ?: ""}" }
                                }
                            }) { Text("Search") }
                        }
                    },
                    singleLine = true,
                )
            }

            // The message stays until a later action replaces it; nothing here clears it.
            message?.let { msg ->
                item {
                    Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = MaterialTheme.shapes.small) {
                        Text(msg, modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            // Retry only bumps reloadKey; it does not refresh the polled state.
            history?.error?.let { err ->
                item {
                    Surface(color = MaterialTheme.colorScheme.errorContainer, shape = MaterialTheme.shapes.small) {
                        Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(
                                "Could not load conversations: $err",
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            TextButton(onClick = { reloadKey++ }) { Text("Retry") }
                        }
                    }
                }
            }

            // Copied to a local val so the delegated state can be smart-cast to non-null.
            val hits = searchHits
            if (hits != null) {
                item {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("${hits.size} matches", style = MaterialTheme.typography.labelMedium)
                        TextButton(onClick = { searchHits = null; query = "" }) { Text("Clear") }
                    }
                }
                // A hit opens its resumePath, or the agent's proxyPath when it has none.
                items(hits, key = { hit -> "hit-${hit.id}" }) { hit ->
                    Text(
                        hit.title.ifBlank { hit.id },
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { (hit.resumePath ?: agent?.proxyPath)?.let { onOpenChat(connectionId, it) } }
                            .padding(vertical = 8.dp),
                    )
                }
                // Ends the list early, so while results are shown the status row, the conversation
                // list and Load more are left out.
                return@LazyColumn
            }

            if (agent != null) {
                item {
                    Row(modifier = Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        LabeledValue(label = "Status", value = if (agent.reachable) "Online" else "Offline")
                        LabeledValue(label = "Version", value = agent.version.orEmpty())
                        // Counts only the merged sessions loaded so far, not the agent's full
                        // history.
                        LabeledValue(label = "Sessions", value = "${merged.size}")
                    }
                }
            }

            item { Text("Conversations", style = MaterialTheme.typography.titleSmall) }

            // When there are no sessions, the spinner shows until the first load returns, the
            // empty state shows after a load with no error, and nothing shows after a failed load
            // because the error banner covers that case.
            if (merged.isEmpty()) {
                item {
                    if (history == null) {
                        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center) {
                            CircularProgressIndicator()
                        }
                    } else if (history?.error == null) {
                        EmptyState(
                            title = "No conversations yet",
                            body = "Start a conversation, or open the web chat to browse this agent's history.",
                        )
                    }
                }
            }

            // Ids are unique as item keys only because merged was de-duplicated with distinctBy.
            items(merged, key = { it.id }) { s ->
                SessionRow(
                    session = s,
                    onClick = { (s.resumePath ?: agent?.proxyPath)?.let { onOpenChat(connectionId, it) } },
                    onLongClick = { actionTarget = s },
                )
            }

            // A null cursor hides Load more, both before the first page arrives and after the last
            // one.
            if (cursor != null) {
                item {
                    TextButton(
                        onClick = {
                            loadingMore = true
                            scope.launch {
                                // Uses the current cursor; pages that overlap earlier ones are
                                // de-duplicated later in merged.
                                val load = vm.sessions(connectionId, nodeId, cursor = cursor)
                                paged = paged + load.sessions
                                // A failed page keeps the cursor, so Load more can be tried again.
                                if (load.error == null) cursor = load.nextCursor else message = "Could not load more: ${load.error}"
                                // Clearing the flag re-enables the button. While it is set, the
                                // button is disabled, so the same cursor cannot be fetched twice
                                // at once.
                                loadingMore = false
                            }
                        },
                        enabled = !loadingMore,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (loadingMore) "Loading…" else "Load more") }
                }
            }
        }
    }

    // Holds the session as it was at the long press, so the pin label and the pin toggle reflect
    // that copy, not later updates.
    actionTarget?.let { session ->
        AlertDialog(
            onDismissRequest = { actionTarget = null },
            title = { Text(session.title) },
            text = { Text("Choose an action for this conversation.") },
            confirmButton = {
                TextButton(onClick = {
                    applyPatch(session, AgentSessionPatch(pinned = !session.pinned), if (session.pinned) "Unpinned" else "Pinned")
                    actionTarget = null
                }) { Text(if (session.pinned) "Unpin" else "Pin") }
            },
            dismissButton = {
                Row {
                    // Move up and Move down appear only for pinned sessions, because movePinned
                    // reorders among pinned ones alone.
                    if (session.pinned) {
                        TextButton(onClick = {
                            movePinned(session, -1)
                            actionTarget = null
                        }) { Text("Move up") }
                        TextButton(onClick = {
                            movePinned(session, 1)
                            actionTarget = null
                        }) { Text("Move down") }
                    }
                    // Clearing actionTarget in the same tap closes this dialog, so only the rename
                    // dialog remains.
                    TextButton(onClick = {
                        renameTarget = session
                        actionTarget = null
                    }) { Text("Rename") }
                    TextButton(onClick = {
                        applyPatch(session, AgentSessionPatch(archived = true), "Archived")
                        actionTarget = null
                    }) { Text("Archive") }
                }
            },
        )
    }

    renameTarget?.let { session ->
        var name by remember(session.id) { mutableStateOf(session.title) }
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            title = { Text("Rename conversation") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    applyPatch(session, AgentSessionPatch(name = name.trim()), "Renamed")
                    renameTarget = null
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { renameTarget = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Draws one conversation as a tappable, long-pressable column: a title line with a Pinned tag, a
 * metadata line, and status chips.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SessionRow(
    session: SessionSummary,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The tag sits before the title, which takes the rest of the row through its weight.
            if (session.pinned) {
                Text("Pinned", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
            Text(
                session.title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
        }
        Text(
            buildString {
                // Each present part adds a trailing separator, for example project Alpha and
                // number 12 build "Alpha · #12 · ".
                session.projectName?.let { append(it); append(" · ") }
                session.number?.let { append("#"); append(it); append(" · ") }
                // The relative time is appended only when relativeTime returns a non-empty string.
                val rel = relativeTime(session.lastMessageAt)
                if (rel.isNotEmpty()) append(rel)
            }.trimEnd(' ', '·'),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips appear in the order needs input, running, unseen; a session with none of these
            // flags gets an empty row.
            if (session.inputRequired) CountChip("needs input", MaterialTheme.colorScheme.onSecondaryContainer, MaterialTheme.colorScheme.secondaryContainer)
            if (session.activeRun) CountChip("running", MaterialTheme.colorScheme.onPrimaryContainer, MaterialTheme.colorScheme.primaryContainer)
            if (session.unseen) CountChip("unseen", MaterialTheme.colorScheme.onTertiaryContainer, MaterialTheme.colorScheme.tertiaryContainer)
        }
    }
}
