/*
 * Renders a Compose admin screen for one Hub connection, with three tabs picked by filter chips:
 * nodes, delegations and security. All screen state lives in remembered MutableState holders.
 * Effects fill these holders from the view model, and click handlers and helper functions write
 * back to them, so each write recomposes the list. Delegations, security state and passkeys are
 * fetched together, and fetched again each time the reload counter goes up. The node list is
 * fetched again whenever the connection's agents value changes. Reordering goes through reorder,
 * and securityRows flattens the security data into label and value pairs.
 */
package com.mivora.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mivora.app.model.HubCredential
import com.mivora.app.model.HubDelegation
import com.mivora.app.model.HubNode
import com.mivora.app.model.HubSecurityState
import com.mivora.app.model.NodeFormData
import com.mivora.app.model.SourceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HubAdminScreen(
    vm: AppViewModel,
    states: Map<String, SourceState>,
    connectionId: String,
    onBack: () -> Unit
) {
    // The scope is tied to this composition, so coroutines launched from click handlers here are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Null when the map has no entry for connectionId; the node effect then keys on null.
    val state = states[connectionId]
    val nodes = remember { mutableStateOf<List<HubNode>>(emptyList()) }
    val delegations = remember { mutableStateOf<List<HubDelegation>>(emptyList()) }
    val hubSecurity = remember { mutableStateOf<HubSecurityState?>(null) }
    val credentials = remember { mutableStateOf<List<HubCredential>>(emptyList()) }
    // Holds one of three string keys; any value other than "nodes" or "security" falls through to
    // the delegations branch.
    val tab = remember { mutableStateOf("nodes") }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    val addTestMessage = remember { mutableStateOf<String?>(null) }
    val pendingRemove = remember { mutableStateOf<HubNode?>(null) }
    // A counter, not a flag: each increment changes the first effect's key and restarts the load,
    // and its value is used for nothing else.
    val reload = remember { mutableStateOf(0) }

    // Loads delegations, security state and passkeys again whenever the reload counter changes.
    LaunchedEffect(connectionId, reload.value) {
        // Loading stays true across all three calls, so the empty-state text is held back until
        // the last of them returns.
        loading.value = true
        // On failure the list becomes empty and the error text goes to message; a later failure in
        // this sequence overwrites it, since message holds one string.
        delegations.value = vm.delegations(connectionId).getOrElse {
            message.value = "Could not load delegations: ${it.message ?: "unknown"}"
            emptyList()
        }
        hubSecurity.value = vm.hubSecurity(connectionId).getOrElse {
            message.value = "Could not load security: ${it.message ?: "unknown"}"
            null
        }
        // A failed passkey load leaves the list empty without setting message, so securityRows
        // then reports "none registered".
        credentials.value = vm.hubCredentials(connectionId).getOrElse { emptyList() }
        loading.value = false
    }
    // Keyed on the agents value only, so bumping reload does not fetch nodes again; a new agents
    // value does.
    LaunchedEffect(state?.agents) {
        nodes.value = vm.nodes(connectionId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Hub admin") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { reload.value += 1; vm.refresh(connectionId) }) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Reload")
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The chip counts read the current lists, so they show 0 until the loads fill them.
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = tab.value == "nodes",
                        onClick = { tab.value = "nodes" },
                        label = { Text("Nodes · ${nodes.value.size}") }
                    )
                    FilterChip(
                        selected = tab.value == "delegations",
                        onClick = { tab.value = "delegations" },
                        label = { Text("Delegations · ${delegations.value.size}") }
                    )
                    FilterChip(
                        selected = tab.value == "security",
                        onClick = { tab.value = "security" },
                        label = { Text("Security") }
                    )
                }
            }
            // Shown above every tab; this function never clears message, so the latest status
            // stays until a later one replaces it.
            message.value?.let {
                item {
                    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
                        Text(it, modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            if (tab.value == "nodes") {
                item {
                    TextButton(onClick = { adding.value = true; addTestMessage.value = null }) { Text("Add") }
                }
                // Uses the delegation and security loading flag, not the node fetch, so the
                // placeholder shows only while that load runs and no nodes are present yet.
                if (nodes.value.isEmpty() && loading.value) {
                    item {
                        Text(
                            "Loading…",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The index drives the enabled flags: the first row cannot move up and the last
                // cannot move down, and reorder's bounds check guards the same cases again.
                itemsIndexed(nodes.value) { index, node ->
                    AdminRow(
                        title = node.name.ifBlank { node.id },
                        subtitle = node.id,
                        online = node.status?.state != "offline",
                        badge = if (node.status?.state == "offline") "offline" else "node",
                        onClick = {},
                        actions = {
                            IconButton(onClick = MoveUpAction(node, scope, nodes, vm, connectionId, message), enabled = index > 0) {
                                Icon(Icons.Filled.ArrowUpward, contentDescription = "Move up")
                            }
                            IconButton(onClick = MoveDownAction(node, scope, nodes, vm, connectionId, message), enabled = index < nodes.value.lastIndex) {
                                Icon(Icons.Filled.ArrowDownward, contentDescription = "Move down")
                            }
                            IconButton(onClick = RemoveRequestAction(node, pendingRemove)) {
                                Icon(Icons.Filled.Delete, contentDescription = "Remove")
                            }
                        }
                    )
                }
            } else if (tab.value == "security") {
                // securityRows always returns at least one pair; each pair becomes a row title and
                // subtitle.
                items(securityRows(hubSecurity.value, credentials.value)) { row ->
                    AdminRow(row.first, row.second, online = true, badge = "security", onClick = {})
                }
                item {
                    // The context is read during composition and captured by the sign-in click
                    // lambda.
                    val context = LocalContext.current
                    Text(
                        "Passkey sign-in opens the system browser for the ceremony and hands only a session cookie back to this app. Additional passkeys and re-authentication are managed on the Hub's own pages.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // The passkey button appears only when the view model returns a connection for
                    // this id.
                    vm.connection(connectionId)?.let {
                        TextButton(onClick = { vm.signInWithPasskey(it, context) }) { Text("Sign in with passkey") }
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = {
                            scope.launch {
                                // On success the fetched value is dropped and only reload is
                                // bumped, so the effect fetches security again along with the
                                // other two loads.
                                vm.hubSecurity(connectionId).onSuccess { reload.value += 1 }
                                    .onFailure { message.value = "Could not load security: ${it.message ?: "unknown"}" }
                            }
                        }) { Text("Reload") }
                        TextButton(onClick = {
                            scope.launch { logout(vm, connectionId, onBack, message) }
                        }) { Text("End session") }
                        TextButton(onClick = {
                            scope.launch { revokeOthers(vm, connectionId, message, reload) }
                        }) { Text("Revoke other sessions") }
                    }
                }
            } else {
                // Shown only after loading ends with an empty list, so the text does not appear
                // during the first fetch.
                if (delegations.value.isEmpty() && !loading.value) {
                    item { Text("No delegations.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                // Rows are keyed by id, and LazyColumn rejects duplicate keys, so delegation ids
                // must be unique.
                items(delegations.value, key = { it.id }) { d ->
                    AdminRow(
                        title = d.agentName.orEmpty().ifBlank { d.id },
                        subtitle = d.targetNode.ifBlank { d.originNode },
                        online = d.status == "active",
                        badge = d.status,
                        onClick = {}
                    )
                }
            }
        }
    }
    // The dialog is drawn outside the Scaffold, over the whole screen; dismissing it clears the
    // test message so a reopened dialog starts without it.
    if (adding.value) {
        AddNodeDialog(
            addTestMessage.value,
            onDismiss = { adding.value = false; addTestMessage.value = null },
            onTest = { form -> scope.launch { testNode(vm, connectionId, form, addTestMessage) } },
            onSave = { form ->
                scope.launch { addNode(vm, connectionId, form, message, nodes, adding) }
            }
        )
    }
    // A non-null pendingRemove is the signal to show the confirm dialog for that node.
    pendingRemove.value?.let { node ->
        AlertDialog(
            onDismissRequest = { pendingRemove.value = null },
            title = { Text("Remove ${node.name.ifBlank { node.id }}?") },
            text = { Text("The node will be unregistered from this Hub.") },
            confirmButton = {
                TextButton({
                    // The removal is launched and pendingRemove is cleared at once, so the dialog
                    // closes without waiting for the removal to finish.
                    scope.launch { removeNode(vm, connectionId, node, message, nodes) }
                    pendingRemove.value = null
                }) { Text("Remove") }
            },
            dismissButton = { TextButton({ pendingRemove.value = null }) { Text("Cancel") } }
        )
    }
}

/**
 * Moves a node by offset in the current id order and sends the whole proposed order to the view
 * model. The local list is not changed up front, so rows keep their old order until the call
 * returns. On success the list is sorted by the order the view model returns, not by the proposal.
 * Ids missing from that order get index -1 and sort first; sortedBy is stable, so they keep their
 * relative order. indexOf finds only the first match, so ids are expected to be unique.
 */
internal fun reorder(
    scope: CoroutineScope,
    nodes: MutableState<List<HubNode>>,
    vm: AppViewModel,
    connectionId: String,
    message: MutableState<String?>,
    node: HubNode,
    offset: Int,
) {
    val current = nodes.value.map { it.id }
    val index = current.indexOf(node.id)
    val target = index + offset
    // Returns silently if the node is no longer in the list or the move would pass either end; for
    // example, index 0 with offset -1 gives target -1.
    if (index < 0 || target < 0 || target >= current.size) return
    val proposed = current.toMutableList().apply {
        // removeAt returns the moved id, which is then inserted at target. For [a, b, c] with
        // index 2 and offset -1, target is 1 and the result is [a, c, b].
        add(target, removeAt(index))
    }
    scope.launch {
        vm.reorderHubNodes(connectionId, proposed)
            .onSuccess { order ->
                nodes.value = nodes.value.sortedBy { order.indexOf(it.id) }
                message.value = "Node order saved"
            }
            .onFailure { message.value = "Reorder failed: ${it.message ?: "unknown"}" }
    }
}

@Composable
private fun AddNodeDialog(
    testMessage: String? = null,
    onDismiss: () -> Unit,
    onTest: (NodeFormData) -> Unit,
    onSave: (NodeFormData) -> Unit
) {
    // The fields are remembered inside the dialog, so they reset to empty each time adding goes
    // false and the dialog leaves composition.
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    // Reads the fields when clicked and trims each one; blank fields are passed on as empty
    // strings with no check here.
    fun data() = NodeFormData(name.trim(), url.trim(), token.trim())
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add a node") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Name") })
                OutlinedTextField(url, { url = it }, singleLine = true, label = { Text("HTTPS mesh URL") })
                OutlinedTextField(token, { token = it }, singleLine = true, label = { Text("Registration token") })
                Text(
                    "The token is sent to the Hub once; this app never stores it.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                // Supplied by the caller through addTestMessage, so a test result appears here
                // while the dialog stays open.
                testMessage?.let {
                    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
                        Text(it, modifier = Modifier.fillMaxWidth().padding(8.dp), style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        },
        confirmButton = { TextButton({ onSave(data()) }) { Text("Save") } },
        dismissButton = {
            Row {
                // Test builds the same form data as Save but does not close the dialog.
                TextButton({ onTest(data()) }) { Text("Test") }
                TextButton(onDismiss) { Text("Cancel") }
            }
        }
    )
}

/**
 * A null security state yields a single status row, and passkeys are ignored in that case.
 * Otherwise there are three fixed rows, then session rows for each non-blank field, then one row
 * per passkey or a single "none registered" row. For example, two passkeys and a session with only
 * sessionId set give 3 + 1 + 2 = 6 rows.
 */
private fun securityRows(
    security: HubSecurityState?,
    passkeys: List<HubCredential>
): List<Pair<String, String>> {
    if (security == null) return listOf("Status" to "Security details unavailable")
    val rows = mutableListOf(
        "Administrator" to security.administrator.ifBlank { "unknown" },
        "Active sessions" to security.activeSessions.toString(),
        "This session" to if (security.recentlyAuthenticated) "passkey checked recently" else "passkey not checked recently"
    )
    security.session?.let {
        if (it.sessionId.isNotBlank()) rows.add("Session id" to it.sessionId)
        if (it.lastSeenAt.isNotBlank()) rows.add("Last seen" to it.lastSeenAt)
        if (it.peer.isNotBlank()) rows.add("Peer" to it.peer)
    }
    if (passkeys.isEmpty()) {
        rows.add("Passkeys" to "none registered")
    } else {
        passkeys.forEach { passkey ->
            val lastUsed = if (passkey.lastUsedAt.isNotBlank()) " · last used ${passkey.lastUsedAt}" else ""
            // The label falls back to recordId when displayName is blank, and the last-used suffix
            // is added only when lastUsedAt is not blank.
            rows.add("Passkey" to "${passkey.displayName.ifBlank { passkey.recordId }}$lastUsed")
        }
    }
    return rows
}
