/*
 * Shows every configured source as a header, followed by an error card or sign-in card when
 * nothing loaded, and then its agent rows. AgentsScreen gets the connection list and a SourceState
 * map keyed by connection id, reads the login message from the view model, and sends refresh and
 * sign-in actions back to it. ConnectionHeader and AgentRow hold no state of their own and report
 * taps only through callbacks. A local sign-in target opens a token dialog. The dialog stays busy
 * until the token sign-in coroutine calls back, which clears both values.
 */
package com.mivora.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mivora.app.data.Connection
import com.mivora.app.data.ServerKind
import com.mivora.app.model.AgentSummary
import com.mivora.app.model.SourceState
import kotlinx.coroutines.launch

/**
 * States are looked up by Connection.id, and a connection with no entry is drawn with a default
 * SourceState. The attention, admin and badge parameters have defaults, so callers without those
 * features can leave them out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentsScreen(
    vm: AppViewModel,
    connections: List<Connection>,
    states: Map<String, SourceState>,
    onOpenAgent: (connectionId: String, nodeId: String?) -> Unit,
    onOpenChat: (connectionId: String, path: String) -> Unit,
    onAddSource: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAttention: () -> Unit = {},
    attentionBadge: Int = 0,
    onOpenAdmin: (String) -> Unit = {},
) {
    // Connections that need a token get one pasted here.
    var signInTarget by remember { mutableStateOf<Connection?>(null) }
    // This is true from the moment a token is confirmed until signInWithToken runs its completion
    // lambda, and it is passed to the dialog as busy.
    var signingIn by remember { mutableStateOf(false) }
    // This scope belongs to the composition, so a sign-in launched here is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // This is true while at least one source is loading, and false when the map is empty; it only
    // drives the spinner at the end of the list.
    val loading = states.values.any { it.loading }
    // Collection pauses while the lifecycle is below STARTED, so a message that arrives in the
    // background appears when the screen returns.
    val loginMessage by vm.loginMessage.collectAsStateWithLifecycle()
    // The context is read during composition because LocalContext cannot be read inside the click
    // lambdas that pass it to signInWithPasskey.
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("term-llm") },
                actions = {
                    IconButton(onClick = { vm.refreshAll() }) { Icon(Icons.Default.Refresh, "Refresh") }
                    IconButton(onClick = onOpenSettings) { Icon(Icons.Default.Settings, "Settings") }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("Agents", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = onOpenAttention) {
                        // With attentionBadge 3 the label is "Attention · 3"; zero or a negative
                        // count shows the plain label.
                        Text(if (attentionBadge > 0) "Attention · $attentionBadge" else "Attention")
                    }
                }
            }
            // The value is copied into a local val so the null check can smart-cast it, which a
            // delegated property does not allow.
            val msg = loginMessage
            if (msg != null) {
                // A fixed key keeps this card's item identity stable as it appears and disappears
                // above the source list.
                item(key = "login-message") {
                    Surface(
                        modifier = Modifier.fillMaxWidth().testTag("login-message"),
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        shape = MaterialTheme.shapes.medium,
                    ) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(msg, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                            TextButton(onClick = { vm.clearLoginMessage() }) { Text("Dismiss") }
                        }
                    }
                }
            }
            // The empty-state prompt is the only source content when no connections exist; the
            // spinner and "add another" items below are skipped in that case.
            if (connections.isEmpty()) {
                item {
                    EmptyState(
                        title = "No sources yet",
                        body = "Add a term-llm Hub or Direct Node by HTTPS address. " +
                            "The server type is detected automatically.",
                        action = {
                            TextButton(onClick = onAddSource) { Text("Add a source") }
                        },
                    )
                }
            }

            for (connection in connections) {
                // The fallback lets a newly added connection render its header before the view
                // model has published a state for it.
                val state = states[connection.id] ?: SourceState()
                // Every key includes the connection id, so header, error, auth and agent items
                // from different sources never collide in the LazyColumn.
                item(key = "header-${connection.id}") {
                    ConnectionHeader(
                        connection = connection,
                        state = state,
                        onSignIn = { signInTarget = connection },
                        onRetry = { vm.refresh(connection.id) },
                        onAdmin = if (connection.kind == ServerKind.HUB) {
                            { onOpenAdmin(connection.id) }
                        } else null,
                        onPasskey = if (state.loginUrl != null) {
                            { vm.signInWithPasskey(connection, context) }
                        } else null,
                    )
                }
                // This card needs an empty agent list, a finished load, an error message, and no
                // auth requirement. A source that still has agents from an earlier load keeps
                // showing them instead of this card.
                if (state.agents.isEmpty() && !state.loading && state.error != null && !state.needsAuth) {
                    // A source that failed to load shows its error with a retry.
                    item(key = "error-${connection.id}") {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.errorContainer,
                            shape = MaterialTheme.shapes.medium,
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(
                                    "Could not load this source",
                                    style = MaterialTheme.typography.titleSmall,
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                )
                                Text(state.error ?: "Unknown error", style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onErrorContainer)
                                TextButton(onClick = { vm.refresh(connection.id) }) { Text("Retry") }
                            }
                        }
                    }
                }
                // A refused request also leaves its message in error; the error card above skips
                // sources that need sign-in, so the two cards never show together.
                if (state.agents.isEmpty() && !state.loading && state.needsAuth) {
                    // This card appears only after loading finishes with no agents, so a source
                    // that keeps stale agents shows sign-in only through its header.
                    item(key = "auth-${connection.id}") {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.surfaceVariant,
                            shape = MaterialTheme.shapes.medium,
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text("Sign in to this source", style = MaterialTheme.typography.titleSmall)
                                Text(
                                    if (state.loginUrl != null)
                                        "This server uses passkeys. Sign-in opens the system " +
                                            "browser for the passkey ceremony and hands only a " +
                                            "session cookie back to this app, never the passkey."
                                    else
                                        "Native requests need a bearer token. It is stored encrypted " +
                                            "on this device and never placed in URLs.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // The passkey button comes first so the browser ceremony is
                                    // the default, and the token path stays as the second button.
                                    if (state.loginUrl != null) {
                                        TextButton(
                                            onClick = { vm.signInWithPasskey(connection, context) },
                                            modifier = Modifier.testTag("passkey-signin"),
                                        ) { Text("Sign in with passkey") }
                                    }
                                    TextButton(onClick = { signInTarget = connection }) {
                                        // With passkeys available this button becomes "Use a
                                        // token"; both labels open the same TokenDialog through
                                        // signInTarget.
                                        Text(if (state.loginUrl != null) "Use a token" else "Sign in")
                                    }
                                }
                            }
                        }
                    }
                }
                // Keys are connectionId plus nodeId, or "direct" when nodeId is null, for example
                // "c1:n7" or "c1:direct", so a connection may list at most one agent with a null
                // nodeId. New chat prefers newSessionPath and falls back to proxyPath; when both
                // are null the tap does nothing.
                items(
                    items = state.agents,
                    key = { "${it.connectionId}:${it.nodeId ?: "direct"}" },
                ) { agent ->
                    AgentRow(
                        agent = agent,
                        onOpen = { onOpenAgent(agent.connectionId, agent.nodeId) },
                        onNewChat = { (agent.newSessionPath ?: agent.proxyPath)?.let { onOpenChat(agent.connectionId, it) } },
                    )
                }
            }

            // One spinner covers all sources while any of them is loading; per-source progress is
            // shown in each header.
            if (connections.isNotEmpty() && loading) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                    ) { CircularProgressIndicator(strokeWidth = 2.dp) }
                }
            }
            // The add button sits at the end of a non-empty list because the empty state already
            // carries its own "Add a source" action.
            if (connections.isNotEmpty()) {
                item {
                    TextButton(onClick = onAddSource, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.Add, contentDescription = null)
                        Text("Add another source")
                    }
                }
            }
        }
    }

    // The dialog is shown whenever a target is set. Confirming marks it busy and launches
    // signInWithToken, whose trailing lambda resets both values and closes it. Dismissing clears
    // only the target.
    signInTarget?.let { target ->
        TokenDialog(
            title = "Sign in to ${target.name}",
            label = "Paste the token the server issued for this connection. It is validated " +
                "before it is kept.",
            busy = signingIn,
            onDismiss = { signInTarget = null },
            onConfirm = { token ->
                signingIn = true
                scope.launch { signInWithToken(vm, target, token) { signingIn = false; signInTarget = null } }
            },
        )
    }
}

/**
 * Draws the connection name, a kind-and-URL line, and at most one status control, plus a Manage
 * button for hubs. The status control is chosen in priority order: spinner, passkey plus token
 * buttons, token sign-in, then retry.
 */
@Composable
private fun ConnectionHeader(
    connection: Connection,
    state: SourceState,
    onSignIn: () -> Unit,
    onRetry: () -> Unit,
    onAdmin: (() -> Unit)? = null,
    onPasskey: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(connection.name, style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold)
            // Because this when is used as a value with no else branch, it must cover every
            // ServerKind, and adding a kind will not compile until a branch is added.
            val line = when (connection.kind) {
                ServerKind.HUB -> "Hub · ${connection.url}"
                ServerKind.DIRECT_NODE -> "Direct Node · ${connection.url}"
                ServerKind.UNKNOWN -> "Unidentified · ${connection.url}"
            }
            Text(
                line,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        when {
            // Loading wins over everything. A source that needs auth and also has an error shows a
            // sign-in button, never Retry, which matches the card rules in AgentsScreen.
            state.loading -> CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            // This branch needs both needsAuth and a passkey callback, and AgentsScreen supplies
            // that callback only when loginUrl is set.
            state.needsAuth && onPasskey != null -> Row(
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = onPasskey,
                    modifier = Modifier.testTag("passkey-signin"),
                ) { Text("Sign in") }
                // Tokens are the fallback; passkey sign-in comes first.
                TextButton(onClick = onSignIn) { Text("Paste a token") }
            }
            state.needsAuth -> TextButton(onClick = onSignIn) { Text("Sign in") }
            // Only a failed load gets a retry button.
            state.error != null -> TextButton(onClick = onRetry) { Text("Retry") }
        }
        // The kind is checked here as well as by the caller because onAdmin can be passed for any
        // connection; Manage also stays hidden until sign-in succeeds.
        if (connection.kind == ServerKind.HUB && onAdmin != null && !state.needsAuth) {
            TextButton(onClick = onAdmin) { Text("Manage") }
        }
    }
}

/**
 * Draws one agent as a tappable card: tapping the card calls onOpen, and the trailing add icon
 * calls onNewChat. It is internal so other screens in the module can reuse the same row.
 */
@Composable
internal fun AgentRow(
    agent: AgentSummary,
    onOpen: () -> Unit,
    onNewChat: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        shape = MaterialTheme.shapes.medium,
        onClick = onOpen,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar shows the first character of the name in upper case, and an empty
                // name leaves the circle blank.
                Text(
                    agent.name.take(1).uppercase(),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Reachability drives both the dot colour here and the Online or Offline word
                    // in the meta line below.
                    StatusDot(if (agent.reachable) okGreen else errorRed)
                    Text(agent.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                }
                // A reachable agent with version "1.4" and two sessions reads "Online · 1.4 · 2
                // sessions"; one session uses the singular, and zero sessions or a null version
                // drops that part.
                val meta = buildString {
                    append(if (agent.reachable) "Online" else "Offline")
                    agent.version?.let { append(" · $it") }
                    val sessionCount = agent.sessions.size
                    if (sessionCount > 0) {
                        append(" · $sessionCount ")
                        append(if (sessionCount == 1) "session" else "sessions")
                    }
                }
                Text(meta, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The badge row is composed only when at least one count is positive, so a quiet
                // agent adds no empty spacing.
                if (agent.inputRequiredCount > 0 || agent.unseenCount > 0) {
                    // Badges for sessions waiting on input and unseen ones.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (agent.inputRequiredCount > 0) {
                            CountChip(
                                label = "${agent.inputRequiredCount} needs input",
                                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                            )
                        }
                        if (agent.unseenCount > 0) {
                            CountChip(
                                label = "${agent.unseenCount} unseen",
                                contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                            )
                        }
                    }
                }
            }
            // This button takes its own tap, so starting a new chat does not also trigger the
            // card's onOpen.
            IconButton(onClick = onNewChat) {
                Icon(Icons.Default.Add, contentDescription = "New chat")
            }
        }
    }
}
