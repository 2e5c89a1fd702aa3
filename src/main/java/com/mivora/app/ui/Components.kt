/*
 * Provides shared Compose pieces for the screens: status colours, pill chips, label/value pairs,
 * an empty state, a tappable server row, a masked token dialog, fixed icon and button labels,
 * relative-time text and the token sign-in routine. The smaller parts build the larger ones:
 * StatusDot and CountChip sit inside AdminRow. TokenDialog collects a token that signInWithToken
 * then trims and submits through the view model, reporting the outcome on the login banner.
 */
package com.mivora.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.mivora.app.data.Connection
import com.mivora.app.model.AttentionItem

/**
 * AdminRow colours its status dot with these: green when online, red otherwise.
 */
val okGreen: Color = Color(0xFF2E7D32)
val errorRed: Color = Color(0xFFC62828)

@Composable
fun CountChip(label: String, contentColor: Color, containerColor: Color) {
    // A corner size of 50 percent rounds both ends fully, giving a pill shape.
    Surface(shape = RoundedCornerShape(50), color = containerColor, contentColor = contentColor) {
        Text(label, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
    }
}

@Composable
fun LabeledValue(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun EmptyState(title: String, body: String, action: (@Composable () -> Unit)? = null) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The action slot is optional; a null action leaves just the title and body.
        action?.invoke()
    }
}

@Composable
fun StatusDot(color: Color) {
    Box(Modifier.size(8.dp).background(color, CircleShape))
}

@Composable
fun AdminRow(
    title: String,
    subtitle: String?,
    online: Boolean,
    badge: String,
    onClick: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The whole row is one click target through Surface's onClick; the trailing actions are placed
    // inside it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        shape = MaterialTheme.shapes.medium,
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            StatusDot(if (online) okGreen else errorRed)
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                // The subtitle line is left out when null or blank, and the badge chip when the
                // badge is blank.
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            if (badge.isNotBlank()) {
                CountChip(badge, MaterialTheme.colorScheme.onSecondaryContainer, MaterialTheme.colorScheme.secondaryContainer)
            }
            actions()
        }
    }
}

/** Token entry; [label] is the help text. The token is masked and Confirm waits for input. */
@Composable
fun TokenDialog(
    title: String,
    label: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so the typed token lasts while the dialog stays composed and starts
    // empty each time it is shown again.
    var token by remember { mutableStateOf("") }
    // Sign in is enabled only when not busy and the token has a non-space character. onConfirm
    // gets the text untrimmed; signInWithToken trims it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(label, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = token,
                    onValueChange = { token = it },
                    singleLine = true,
                    label = { Text("Token") },
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(token) }, enabled = !busy && token.isNotBlank()) { Text("Sign in") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** "" for null; values below 1e12 are taken as seconds, others as milliseconds. */
fun relativeTime(epochMillis: Long?): String {
    if (epochMillis == null) return ""
    // Values below 1e12 are taken as seconds: 1_234_567_890 becomes 1_234_567_890_000 ms.
    val millis = if (epochMillis < 1_000_000_000_000L) epochMillis * 1000 else epochMillis
    // A time in the future is clamped to 0 and reads "just now". Integer division floors, so 59
    // seconds is 0 minutes.
    val minutes = (System.currentTimeMillis() - millis).coerceAtLeast(0) / 60_000
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        // Hours and days floor as well: 150 minutes gives "2 h ago", 3000 minutes gives "2 d ago".
        minutes < 24 * 60 -> "${minutes / 60} h ago"
        else -> "${minutes / (24 * 60)} d ago"
    }
}

@Composable
fun EditIcon() = Icon(Icons.Default.Edit, "Edit")

@Composable
fun RemoveIcon() = Icon(Icons.Default.Delete, "Remove")

@Composable
fun PasskeyLabel(hasSession: Boolean) = Text(if (hasSession) "Renew passkey session" else "Sign in with passkey")

@Composable
fun SignInLabel(hasToken: Boolean, hasSession: Boolean) =
    Text(if (hasToken) "Replace token" else if (hasSession) "Use a token" else "Sign in")

@Composable
fun ReauthLabel() = Text("Re-authenticate")

@Composable
fun ForgetLabel() = Text("Forget")

/**
 * Fixed button bodies held as values, so they can be passed as a button's RowScope content.
 */
internal val resumeButtonContent: @Composable RowScope.() -> Unit = { Text("Resume") }
internal val acknowledgeButtonContent: @Composable RowScope.() -> Unit = { Text("Mark seen") }

@Composable
fun AttentionItemCard(item: AttentionItem, onOpen: () -> Unit, onAcknowledge: () -> Unit) {
    // AttentionItemContent returns a composable lambda, which is invoked here inside the card.
    Card(modifier = Modifier.fillMaxWidth()) { AttentionItemContent(item, onOpen, onAcknowledge)() }
}

/** Signs in with a pasted token; a failure is posted to the login banner, a success clears it. [onDone] always runs. */
internal suspend fun signInWithToken(vm: AppViewModel, conn: Connection, token: String, onDone: () -> Unit) {
    // signIn returns a Result: success clears the banner, and failure posts the connection name
    // with the error message, or "unknown" when there is none. The finally block also runs onDone
    // when signIn throws or the coroutine is cancelled, so a caller's busy flag is reset.
    try {
        vm.signIn(conn, token.trim())
            .onSuccess { vm.clearLoginMessage() }
            .onFailure { vm.postLoginMessage("Sign-in to ${conn.name} failed: ${it.message ?: "unknown"}") }
    } finally {
        onDone()
    }
}
