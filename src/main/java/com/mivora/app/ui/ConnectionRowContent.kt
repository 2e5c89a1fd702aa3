/*
 * Renders one saved connection as a card: a header with name, URL, edit and remove buttons, a
 * status line joining server kind and credential state, a row of sign-in actions, and any error
 * from the source state. The function keeps no state of its own. Edit, removal and the sign-in
 * dialog are signalled through onEditSource or by writing the connection into caller-owned
 * MutableState holders, while passkey sign-in, reauthentication and sign-out call the view model
 * directly.
 */
package com.mivora.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivora.app.data.Connection
import com.mivora.app.data.ServerKind
import com.mivora.app.model.SourceState

@Composable
fun ConnectionRowContent(
    connection: Connection,
    hasToken: Boolean,
    hasSession: Boolean,
    state: SourceState,
    vm: AppViewModel,
    context: Context,
    onEditSource: (String) -> Unit,
    removeTarget: MutableState<Connection?>,
    signInTarget: MutableState<Connection?>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the leftover width, so the two icon buttons stay at
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(connection.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    connection.url,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(onClick = { onEditSource(connection.id) }) { EditIcon() }
            // This only sets removeTarget, and the caller decides what follows once it is
            // non-null.
            IconButton(onClick = { removeTarget.value = connection }) { RemoveIcon() }
        }
        val kindLabel = when (connection.kind) {
            ServerKind.HUB -> "Hub"
            ServerKind.DIRECT_NODE -> "Direct Node"
            ServerKind.UNKNOWN -> "Not yet identified"
        }
        // A token takes precedence over a passkey session, so with both true the label reads
        // "signed in".
        val tokenState = when {
            hasToken -> "signed in"
            hasSession -> "passkey session"
            else -> "no token"
        }
        Text(
            "$kindLabel · $tokenState",
            style = MaterialTheme.typography.labelSmall,
            color = if (hasToken || hasSession) okGreen else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Shown when the source state offers a login URL or a session already exists, and the
            // test tag embeds the connection id so each row's button can be found separately.
            if (state.loginUrl != null || hasSession) {
                TextButton(
                    onClick = { vm.signInWithPasskey(connection, context) },
                    modifier = Modifier.testTag("settings-passkey-${connection.id}"),
                ) { PasskeyLabel(hasSession) }
            }
            TextButton(onClick = { signInTarget.value = connection }) { SignInLabel(hasToken, hasSession) }
            // Reauthentication is offered only once some credential exists.
            if (hasToken || hasSession) {
                TextButton(onClick = { vm.reauthenticateConnection(connection) }) { ReauthLabel() }
            }
            // Forget is shown even when there is no token or session.
            TextButton(onClick = { vm.signOut(connection.id) }) { ForgetLabel() }
        }
        // The error line appears only while state.error is non-null.
        state.error?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
        }
    }
}
