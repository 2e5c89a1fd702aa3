/*
 * Builds the settings list: a notifications section, a global switch for sharing device tools,
 * then one entry per connection with its sign-in and edit controls and, while sharing is on, a
 * per-connection tool switch. Two dialogs sit outside the list. The removal dialog deletes the
 * connection in the view model, purges it from the chat document and forgets its sharing grant.
 * The other takes a token for sign-in. Sharing state is held in local state and re-read from
 * DeviceToolSharing after each change, so the switches redraw.
 */
package com.mivora.app.ui

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mivora.app.data.Connection
import com.mivora.app.model.SourceState
import com.mivora.app.push.PushCenter
import com.mivora.app.push.PushNotifications
import com.mivora.app.push.PushPermissionPolicy
import com.mivora.app.push.PushRelay
import com.mivora.app.tools.DeviceToolSharing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Settings: one row per server with its sign-in actions, notifications and device-tool sharing. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    vm: AppViewModel,
    connections: List<Connection>,
    states: Map<String, SourceState>,
    holder: ChatDocumentHolder,
    sharing: DeviceToolSharing,
    onBack: () -> Unit,
    onEditSource: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val notifications by vm.notificationsEnabled.collectAsStateWithLifecycle()
    // Held as MutableState objects, not delegated values, because ConnectionRowContent receives
    // them and sets them to open the dialogs below; null means no dialog.
    val removeTarget = remember { mutableStateOf<Connection?>(null) }
    val signInTarget = remember { mutableStateOf<Connection?>(null) }
    var signingIn by remember { mutableStateOf(false) }
    // Read once here and re-read after every change below, since only reassigning this variable
    // redraws the switches.
    var shared by remember { mutableStateOf(sharing.state()) }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Settings") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
        )
    }) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            item { NotificationsSection(vm, connections, notifications) }
            item {
                SwitchRow("Share device tools with chats", shared.enabled) {
                    sharing.setEnabled(it)
                    shared = sharing.state()
                }
            }
            // Items are keyed by connection id, so rows keep their identity when the list changes.
            // A connection with no state entry gets a default SourceState.
            items(connections, key = { it.id }) { c ->
                ConnectionRowContent(
                    c, vm.token(c.id) != null, vm.sessionCookie(c.id) != null, states[c.id] ?: SourceState(),
                    vm, context, onEditSource, removeTarget, signInTarget,
                )
                // The per-connection switches appear only while global sharing is on.
                if (shared.enabled) {
                    SwitchRow("Device tools for ${c.name}", c.id in shared.sources) { on ->
                        if (on) sharing.grant(c.id) else {
                            sharing.revoke(c.id)
                            // Revoking also withdraws the tools from the live page when a WebView
                            // exists; without one, only the stored grant changes.
                            holder.webView?.let { holder.revokeTools(it, c) }
                        }
                        shared = sharing.state()
                    }
                }
                HorizontalDivider()
            }
        }
    }
    // Confirming removes the connection in the view model, purges it from the chat document and
    // forgets its sharing grant, then closes the dialog.
    removeTarget.value?.let { c ->
        AlertDialog(
            onDismissRequest = { removeTarget.value = null },
            title = { Text("Remove ${c.name}?") },
            text = { Text("Its stored token and session are deleted from this device.") },
            confirmButton = {
                TextButton(onClick = {
                    vm.removeConnection(c.id)
                    holder.purge(c)
                    sharing.forget(c.id)
                    removeTarget.value = null
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { removeTarget.value = null }) { Text("Cancel") } },
        )
    }
    // signingIn disables Sign in while the request runs. The finish callback clears both the flag
    // and the target, so the dialog closes whether sign-in succeeded or failed.
    signInTarget.value?.let { c ->
        TokenDialog(
            title = "Sign in to ${c.name}",
            label = "Paste the token the server issued for this connection. It is validated before it is kept.",
            busy = signingIn,
            onDismiss = { signInTarget.value = null },
            onConfirm = { token ->
                signingIn = true
                scope.launch { signInWithToken(vm, c, token) { signingIn = false; signInTarget.value = null } }
            },
        )
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * The notifications section: the switch, the permission and channel state with the action
 * PushPermissionPolicy gives it, and the relay address every server's route enrols with.
 */
@Composable
private fun NotificationsSection(vm: AppViewModel, connections: List<Connection>, enabled: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped after a permission request so the system state is read again.
    var asked by remember { mutableIntStateOf(0) }
    // Recomputed only when the switch value or the ask counter changes; otherwise the remembered
    // classification is reused.
    val view = remember(enabled, asked) {
        PushPermissionPolicy.classify(
            Build.VERSION.SDK_INT, PushNotifications.permissionGranted(context), PushNotifications.canAskAgain(context),
            PushNotifications(context).alertsChannelEnabled(), enabled,
        )
    }
    // At most one branch runs, checked in order: ask for permission, then open the app's settings,
    // then the channel settings. When none applies it does nothing.
    val act: () -> Unit = {
        when {
            // requestNotificationsPermission suspends, so asked++ runs after it returns and forces
            // the state to be read again.
            view.canAsk -> scope.launch { PushCenter.requestNotificationsPermission(); asked++ }
            view.needsAppSettings -> PushNotifications.openAppNotificationSettings(context)
            view.needsChannelSettings -> PushNotifications.openAlertsChannelSettings(context)
        }
    }
    // Starts from PushCenter's saved relay, else the default relay, else empty text. It is read
    // once, so later relay changes in PushCenter do not update the field.
    var relay by remember { mutableStateOf(PushCenter.state.value.relay ?: PushRelay.defaultRelay().orEmpty()) }
    var refusal by remember { mutableStateOf<String?>(null) }
    Column {
        SwitchRow("Notifications", enabled) { on ->
            vm.setNotificationsEnabled(on)
            // Turning the switch on also calls act when the policy's toggle action is not ENABLE,
            // so the permission prompt or a settings page follows at once. Turning it off only
            // saves the setting.
            if (on && view.toggleAction != PushPermissionPolicy.ToggleAction.ENABLE) act()
        }
        Text(view.summary, Modifier.padding(horizontal = 16.dp))
        // The action button shows only while notifications are on and the policy reports something
        // to do.
        if (enabled && (view.canAsk || view.needsAppSettings || view.needsChannelSettings)) {
            TextButton(onClick = act, Modifier.padding(horizontal = 8.dp)) {
                Text(if (view.canAsk) "Allow notifications" else if (view.needsAppSettings) "Open system settings" else "Channel settings")
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                relay, { relay = it; refusal = null }, Modifier.weight(1f), singleLine = true,
                label = { Text("Relay address") }, isError = refusal != null,
                supportingText = refusal?.let { { Text(it) } },
            )
            // An address that normalize rejects shows the refusal text under the field, and typing
            // clears it. An accepted address is set for every connection on the IO dispatcher
            // after ensureInit, passing the typed text rather than the normalized form. With no
            // connections, only ensureInit runs.
            TextButton(onClick = {
                if (PushRelay.normalize(relay) == null) refusal = PushRelay.refusal(relay)
                else scope.launch(Dispatchers.IO) {
                    PushCenter.ensureInit(context)
                    connections.forEach { PushCenter.setRelayForSource(it.id, relay) }
                }
            }) { Text("Save relay") }
        }
    }
}
