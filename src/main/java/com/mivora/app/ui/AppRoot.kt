/*
 * Hosts the whole UI from one composable: it collects the view model's and PlayerHub's flows into
 * state, keeps navigation as one newline-joined text stack whose last line picks the screen, and
 * draws that screen with the player shelf, a camera/microphone consent dialog and a snackbar host.
 * Screens move only through push and back, which edit that one string. A DisposableEffect hands
 * the chat document holder its cookie, tool, push, capture, permission and voice hooks. Launched
 * effects start the player and push streams, follow the notification and shelf settings, answer
 * live-voice requests and tick the playback position while something plays.
 */
package com.mivora.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import com.mivora.app.BuildConfig
import com.mivora.app.MivoraApp
import com.mivora.app.listen.PlayerHub
import com.mivora.app.push.PushHandler
import com.mivora.app.tools.DeviceTools
import com.mivora.app.tools.MediaTools
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The root: one saveable back stack of routes (home is Agents), the chat document kept at root
 * level so the WebView survives screen switches, and the wiring of its hooks, push and the player.
 */
@Composable
fun AppRoot(
    vm: AppViewModel,
    requestPermission: (permission: String, decide: (Boolean) -> Unit) -> Unit = { _, decide -> decide(false) },
) {
    val context = LocalContext.current
    val app = context.applicationContext as MivoraApp
    val catalog by vm.catalog.collectAsStateWithLifecycle()
    val states by vm.states.collectAsStateWithLifecycle()
    val ready by vm.settingsReady.collectAsStateWithLifecycle()
    val chatTarget by vm.chatTarget.collectAsStateWithLifecycle()
    // Kept as the State object rather than read through `by`, so syncPushStreams receives the
    // State itself; the effect that calls it keys on its current value.
    val pushEnabled = vm.notificationsEnabled.collectAsStateWithLifecycle()
    val playback by PlayerHub.state.collectAsStateWithLifecycle()
    val shelfVisible by PlayerHub.shelfVisible.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val connections = catalog.connections

    // Routes are kept as text ("name" or "name\targ…"), one per line, so the stack is saveable.
    var stack by rememberSaveable { mutableStateOf(AGENTS) }
    // The top line split into name and arguments: "detail\ta1\tn7" gives ["detail", "a1", "n7"],
    // so route[0] picks the screen and the later fields are its arguments.
    val route = stack.lines().last().split('\t')
    // Appends one tab-joined line, but ignores a route equal to the one already on top. From
    // "agents", push(SETTINGS) gives "agents\nsettings"; a second push(SETTINGS) leaves the stack
    // unchanged, so a double tap does not stack the screen twice.
    fun push(vararg next: String) {
        val line = next.joinToString("\t")
        if (stack.lines().last() != line) stack = "$stack\n$line"
    }
    // Drops the top line and falls back to AGENTS when nothing is left. Popping "agents" gives
    // AGENTS again, so the stack never becomes empty and route always has a name.
    fun back() {
        stack = stack.lines().dropLast(1).joinToString("\n").ifEmpty { AGENTS }
    }
    // Hands the chat id and path to the view model first, then shows the CHAT route, which draws
    // from chatTarget.
    val openChat: (String, String) -> Unit = { id, path ->
        vm.openChat(id, path)
        push(CHAT)
    }
    // A chat opened from outside the screens (a notification tap) shows the chat too.
    var shownTarget by rememberSaveable { mutableStateOf(chatTarget?.toString()) }
    // shownTarget is saveable, so when this effect re-runs after a restore with the same target it
    // does not push CHAT a second time. Only a new non-null target pushes; a target that becomes
    // null just updates shownTarget.
    LaunchedEffect(chatTarget) {
        val target = chatTarget?.toString()
        if (target != null && target != shownTarget) push(CHAT)
        shownTarget = target
    }

    // A pending capture request from the chat page: origin, requested resource names and the
    // callback that answers it. A non-null value shows the consent dialog below, and each way out
    // of that dialog answers and then clears it.
    var capture by remember { mutableStateOf<Triple<String, List<String>, (Boolean) -> Unit>?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val holder = remember { ChatDocumentHolder(context) }
    // MediaTools reads holder.loadedSource through a lambda, so it sees the source loaded at the
    // time of each call rather than at creation.
    val mediaTools = remember { MediaTools(app.listenStore, app.downloader) { holder.loadedSource } }
    val deviceTools = remember { DeviceTools(context, BuildConfig.VERSION_NAME, { DeviceTools.isForeground(context) }) }
    // Keyed on the remembered holder, so the hooks are installed once while the root stays
    // composed; ChatDocumentDisposable(holder) is the disposal result of this effect.
    DisposableEffect(holder) {
        holder.sessionCookie = vm::sessionCookie
        vm.sessionCookieSink = holder::importSessionCookie
        holder.sharingAllowed = app.toolSharing::isShared
        // Routes by name prefix: a tool name starting with "media_" goes to MediaTools, and every
        // other name goes to DeviceTools.
        holder.toolHandler = { name, args ->
            if (name.startsWith("media_")) mediaTools.handle(name, args) else deviceTools.handle(name, args)
        }
        // Reads the setting at each call, so a page sees the current switch value, not the one at
        // setup.
        holder.pushAllowed = { vm.notificationsEnabled.value }
        // Builds one PushHandler per chat id, origin and mount. Its markRead callback launches on
        // the view model's scope, so marking an item seen is not tied to this composable's scope.
        holder.pushHandlerFactory = { id, origin, mount ->
            PushHandler(id, origin, mount, markRead = { _, sessionId, storeInstanceId, seq ->
                vm.viewModelScope.launch { markAttentionSeen(vm, id, sessionId, storeInstanceId, seq) }
            })
        }
        holder.capturePrompt = { origin, resources, decide -> capture = Triple(origin, resources, decide) }
        holder.permissionRequester = requestPermission
        // A non-null message from a voice launch is shown in the snackbar; null shows nothing.
        holder.onVoiceLaunchFinished = { message -> message?.let { scope.launch { snackbar.showSnackbar(it) } } }
        ChatDocumentDisposable(holder)
    }
    // Connects the player to the listen store and starts the push streams once when the root
    // enters composition.
    LaunchedEffect(Unit) {
        PlayerHub.connect(context, app.listenStore)
        startPushStreams(context)
    }
    // The live-voice shortcut: show the chat (the current one, else the last agent's) and start voice
    // once its page has loaded. With no server saved it only opens the app.
    LaunchedEffect(Unit) {
        // Each request first suspends until settings have loaded, so the connections check is not
        // made before they exist. It then shows the current chat, or opens the last agent's chat
        // from awaitLastAgent. If that gives null, the request is dropped before voice is asked to
        // start.
        vm.liveVoiceRequests.collect {
            vm.settingsReady.first { it }
            if (vm.connections.isEmpty()) return@collect
            if (vm.chatTarget.value != null) push(CHAT) else awaitLastAgent(vm)?.let { (id, path) -> openChat(id, path) } ?: return@collect
            holder.requestVoiceLaunch()
        }
    }
    LaunchedEffect(pushEnabled.value) { syncPushStreams(context, pushEnabled) }
    LaunchedEffect(shelfVisible) { vm.saveShelfVisibility(shelfVisible) }
    // The shown position moves on its own only while something plays.
    LaunchedEffect(playback.playing) {
        // The loop ends when playing becomes false, or when the key change cancels this effect
        // during delay. While it runs, publishTick is called about once a second.
        while (playback.playing) {
            delay(1_000)
            PlayerHub.publishTick()
        }
    }

    // Installed only when there is something to pop, so on the bare home stack system back behaves
    // as usual. It is disabled while CHAT is on top, so this handler does not pop the chat there;
    // ChatScreen receives ::back instead.
    if (stack != AGENTS) BackHandler(enabled = route[0] != CHAT) { back() }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // Until settings load only a placeholder shows, and return@Surface also skips the
            // consent dialog and the snackbar host.
            if (!ready) {
                Box(Modifier.fillMaxSize().padding(24.dp)) { Text("Loading…") }
                return@Surface
            }
            // Any name not listed, AGENTS included, falls to the else branch: the home screen with
            // the player shelf.
            when (route[0]) {
                // DETAIL carries the agent id and an optional node id; "detail\ta1" passes null
                // for the node.
                DETAIL -> AgentDetailScreen(vm, states, route[1], route.getOrNull(2), ::back, openChat)
                ADMIN -> HubAdminScreen(vm, states, route[1], ::back)
                ATTENTION -> AttentionScreen(vm, vm.attentionItems(states), vm.attentionTotals(states), connections, openChat)
                // With no chat target, the route is popped from an effect rather than during
                // composition, since back() writes state.
                CHAT -> chatTarget?.let { (id, path) -> ChatScreen(vm, holder, id, path, ::back) } ?: LaunchedEffect(Unit) { back() }
                LISTEN -> ListenScreen(app.listenStore, app.downloader, playback, onOpenChat = {
                    if (chatTarget != null) {
                        push(CHAT)
                    } else {
                        // awaitLastAgent suspends, so it runs in the scope; if it gives null, no
                        // chat opens.
                        scope.launch { awaitLastAgent(vm)?.let { (id, path) -> openChat(id, path) } }
                    }
                }, artwork = app.artwork)
                MUSIC -> MusicScreen(app.musicLibrary, app.playlists)
                SETTINGS -> SettingsScreen(vm, connections, states, holder, app.toolSharing, onBack = ::back, onEditSource = { push(SOURCE, it) })
                // A SOURCE line without an argument gives a null connection, as pushed by
                // onAddSource; with an id, vm.connection looks that connection up for editing.
                SOURCE -> SourceScreen(vm, route.getOrNull(1)?.let(vm::connection), onDone = ::back)
                else -> Column(Modifier.fillMaxSize()) {
                    Box(Modifier.weight(1f)) {
                        // onOpenAgent drops a null node id with listOfNotNull, so the DETAIL line
                        // has two or three fields. The badge is the sum of attention badges over
                        // all sources.
                        AgentsScreen(
                            vm, connections, states,
                            onOpenAgent = { id, nodeId -> push(*listOfNotNull(DETAIL, id, nodeId).toTypedArray()) },
                            onOpenChat = openChat,
                            onAddSource = { push(SOURCE) },
                            onOpenSettings = { push(SETTINGS) },
                            onOpenAttention = { push(ATTENTION) },
                            attentionBadge = states.values.sumOf { it.attention.badge },
                            onOpenAdmin = { push(ADMIN, it) },
                        )
                    }
                    // The player shelf: what plays, and the way to Listen and Music.
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                        // The playing item shows only when the shelf is visible and an item is
                        // loaded; otherwise an empty weighted box keeps Listen and Music at the
                        // end of the row.
                        if (shelfVisible && playback.itemId != null) {
                            Text(playback.title, Modifier.weight(1f).padding(top = 12.dp), maxLines = 1)
                            TextButton(onClick = { PlayerHub.toggle() }) { Text(if (playback.playing) "Pause" else "Play") }
                            TextButton(onClick = { PlayerHub.hideShelf() }) { Text("Hide") }
                        } else {
                            Box(Modifier.weight(1f))
                        }
                        TextButton(onClick = { push(LISTEN) }) { Text("Listen") }
                        TextButton(onClick = { push(MUSIC) }) { Text("Music") }
                    }
                }
            }
            // A resource name containing "VIDEO" reads as camera and any other as microphone; two
            // resources give "camera and microphone". Dismissing the dialog counts as Deny.
            capture?.let { (origin, resources, decide) ->
                val what = resources.joinToString(" and ") { if ("VIDEO" in it) "camera" else "microphone" }
                AlertDialog(
                    onDismissRequest = { decide(false); capture = null },
                    title = { Text("Allow $what?") },
                    text = { Text("$origin asks to use the $what for a live call.") },
                    confirmButton = { TextButton(onClick = { decide(true); capture = null }) { Text("Allow") } },
                    dismissButton = { TextButton(onClick = { decide(false); capture = null }) { Text("Deny") } },
                )
            }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) { SnackbarHost(snackbar) }
        }
    }
}

/**
 * Route names are the first tab-separated field of a stack line; AGENTS is also what an emptied
 * stack resets to.
 */
private const val AGENTS = "agents"
private const val DETAIL = "detail"
private const val ADMIN = "admin"
private const val ATTENTION = "attention"
private const val CHAT = "chat"
private const val LISTEN = "listen"
private const val MUSIC = "music"
private const val SETTINGS = "settings"
private const val SOURCE = "source"
