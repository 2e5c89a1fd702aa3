/*
 * Renders the form that adds a server or edits a saved one, holding the typed address, name and
 * token in Compose state and sending both buttons' work to AppViewModel on coroutines from the
 * screen's scope. Check only probes the address with vm.detect and shows the outcome as status
 * text. Save either updates the given connection, or detects the address again and adds a
 * connection from the probe result. A shared busy flag disables both buttons while a request runs,
 * and onDone leaves the screen only after a successful save.
 */
package com.mivora.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.mivora.app.data.Connection
import com.mivora.app.model.ServerRole
import kotlinx.coroutines.launch

/** Add a server by address (with an optional token), or edit one when [editing] is given. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SourceScreen(vm: AppViewModel, editing: Connection?, onDone: () -> Unit) {
    // Coroutines launched from the buttons belong to this composition, so leaving the screen
    // cancels a pending check or save.
    val scope = rememberCoroutineScope()
    // Address and name use rememberSaveable, so they survive configuration changes; when editing
    // they start from the saved connection's url and name, otherwise empty.
    var address by rememberSaveable { mutableStateOf(editing?.url.orEmpty()) }
    var name by rememberSaveable { mutableStateOf(editing?.name.orEmpty()) }
    // The token uses plain remember, so it is kept out of saved instance state and is lost when
    // the activity is recreated.
    var token by remember { mutableStateOf("") }
    // Null hides the status line; otherwise it holds the Check result or the error message of a
    // failed Save.
    var status by remember { mutableStateOf<String?>(null) }
    // Set before each launch and cleared when that request finishes, so neither button can start a
    // second request while one is pending.
    var busy by remember { mutableStateOf(false) }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(if (editing == null) "Add a source" else "Edit ${editing.name}") },
            navigationIcon = { IconButton(onClick = onDone) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
        )
    }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Typing a new address clears the status, since an earlier Check result would no
            // longer describe it.
            OutlinedTextField(address, { address = it; status = null }, Modifier.fillMaxWidth(), label = { Text("Server address") }, singleLine = true)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name (optional)") }, singleLine = true)
            // The token field shows only when adding, because the update path passes just the name
            // and the address.
            if (editing == null) {
                OutlinedTextField(
                    token, { token = it }, Modifier.fillMaxWidth(), label = { Text("Token (optional, stored encrypted)") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                )
            }
            status?.let { Text(it) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(enabled = !busy, onClick = {
                    busy = true
                    scope.launch {
                        // Success becomes a line such as "Found a Hub at …" through roleLabel,
                        // failure becomes the exception's message; a null message hides the
                        // status.
                        status = vm.detect(address).fold({ "Found ${roleLabel(it.role)} at ${it.url}" }, { it.message })
                        busy = false
                    }
                }) { Text("Check") }
                Button(enabled = !busy, onClick = {
                    busy = true
                    scope.launch {
                        // Both branches yield a Result, so success and failure are handled the
                        // same way below.
                        val saved = if (editing != null) {
                            vm.updateConnection(editing, name, address)
                        } else {
                            // Adding probes the address again rather than reusing an earlier Check
                            // and adds only on success; a blank or whitespace-only token is stored
                            // as null. The kept Result is detect's.
                            vm.detect(address).onSuccess { vm.addConnection(name, it, token.trim().ifEmpty { null }) }
                        }
                        // Cleared on both outcomes, before onDone runs or the error is shown.
                        busy = false
                        // On failure the screen stays open with the error in the status line.
                        saved.onSuccess { onDone() }.onFailure { status = it.message }
                    }
                }) { Text("Save") }
            }
        }
    }
}

/**
 * Gives the phrase, with its article, that the Check status shows for a detected role, e.g.
 * ServerRole.HUB makes "Found a Hub at …".
 */
private fun roleLabel(role: ServerRole): String = when (role) {
    ServerRole.HUB -> "a Hub"
    ServerRole.DIRECT_NODE -> "a Direct Node"
    ServerRole.UNKNOWN -> "an unknown server"
}
