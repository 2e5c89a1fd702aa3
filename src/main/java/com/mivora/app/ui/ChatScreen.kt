/*
 * Renders one connection's chat as a server web page inside an Android view container, with a top
 * bar, a loading bar, a running-task banner and an error banner with retry. ChatDocumentHolder
 * provides the WebView and reports loading, path, error and capture changes through a listener and
 * a callback, which drive local Compose state. Page path changes are stored back through the view
 * model, whose chatTarget flow decides what the container attaches. Back first walks the page's
 * history. Two helpers build a script that stores the bearer token in localStorage and a cookie.
 */
package com.mivora.app.ui

import android.util.Log
import android.widget.FrameLayout
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.mivora.app.BuildConfig
import java.util.concurrent.CancellationException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    vm: AppViewModel,
    holder: ChatDocumentHolder,
    connectionId: String,
    path: String,
    onBack: () -> Unit,
) {
    val conn = vm.connection(connectionId)
    // Remembered per connectionId, so the token is read once per connection rather than on every
    // recomposition; it may be null or empty, which onLoaded checks.
    val bearer = remember(connectionId) { vm.token(connectionId) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts from the holder's current capture state so the banner shows at once; later changes
    // arrive through onCaptureChange.
    var backBlocked by remember { mutableStateOf(holder.capturing) }

    // A completed back gesture first navigates back inside the page, and
    // only leaves the screen once the page has no history left.
    PredictiveBackHandler { progress ->
        try {
            // Collecting the progress flow suspends until the swipe ends; a cancelled swipe
            // surfaces as CancellationException here.
            progress.collect { }
        } catch (_: CancellationException) {
            // Swipe cancelled; nothing further happens.
            return@PredictiveBackHandler
        }
        try {
            val wv = holder.webView
            // With no WebView or no page history, the gesture leaves the screen.
            if (wv != null && wv.canGoBack()) {
                wv.goBack()
            } else {
                onBack()
            }
        } catch (_: CancellationException) {
        }
    }

    // The back handler is registered before this early return, so back still leaves the not-found
    // screen, because there the WebView check falls through to onBack.
    if (conn == null) {
        Scaffold(topBar = { TopAppBar(title = { Text("Chat") }) }) { inner ->
            Text("Connection not found", Modifier.padding(inner).padding(16.dp))
        }
        return
    }
    // A null URL builds no web view; only an empty surface is shown.
    val url = remember(connectionId, path) { vm.chatUrl(connectionId, path) }
    // Read inside the view's update below, so a new target for this connection (a notification tap
    // while the chat shows) is attached and loaded.
    val target by vm.chatTarget.collectAsState()

    // Keyed on holder and connectionId, so a new connection disposes the old listener and installs
    // a fresh one bound to the new id.
    DisposableEffect(holder, connectionId) {
        val listener = object : ChatDocumentHolder.Listener {
            override fun onLoading() { loading = true; error = null }
            // Records the page's current path as this connection's chat target.
            override fun onLocationChanged(path: String?, canGoBack: Boolean) {
                // Ignores paths from a page loaded for another connection, so they never overwrite
                // this connection's target.
                if (path != null && holder.loadedConnectionId == connectionId) {
                    vm.openChat(connectionId, path)
                }
            }
            override fun onLoaded() {
                loading = false
                // Debug builds with a bearer log whether the page sees the token in localStorage
                // and in document.cookie, as a JSON object with two booleans.
                if (BuildConfig.DEBUG && !bearer.isNullOrEmpty()) {
                    holder.webView?.evaluateJavascript(
                        "JSON.stringify({token: localStorage.getItem('term_llm_token') !== null," +
                            "cookie: document.cookie.indexOf('term_llm_token') >= 0})"
                    ) { Log.d("MivoRa", "chat handoff $it") }
                }
            }
            override fun onError(message: String) { loading = false; error = message }
        }
        holder.listener = listener
        val captureChange: (Boolean) -> Unit = { capturing ->
            backBlocked = capturing
        }
        holder.onCaptureChange = captureChange
        // Identity checks keep a disposal that runs after a newer screen has attached from
        // clearing that screen's listener or callback.
        onDispose {
            // Only detach if no newer listener has replaced this one.
            if (holder.listener === listener) holder.listener = null
            if (holder.onCaptureChange === captureChange) holder.onCaptureChange = null
        }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = {
                Column {
                    Text(conn.name, fontWeight = FontWeight.SemiBold)
                    Text("Chat · server web UI", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            },
            navigationIcon = {
                IconButton(onClick = {
                    if (holder.webView?.canGoBack() == true) holder.webView?.goBack()
                    else onBack()
                }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") }
            },
            actions = {
                IconButton(onClick = {
                    error = null
                    holder.reload(conn, path, bearer)
                }) { Icon(Icons.Outlined.Refresh, "Reload") }
            },
        )
    }) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // Shown between onLoading and either onLoaded or onError.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (backBlocked) Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.secondaryContainer) {
                Text(
                    "Task is running — it will keep going when you leave. Return to this chat from Connections.",
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            (error ?: holder.lastError)?.let { msg ->
                Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.errorContainer) {
                    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(msg, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
                        // Clears only the local message; the holder's lastError still fills the
                        // banner unless the reload changes it.
                        TextButton(onClick = {
                            error = null
                            holder.reload(conn, path, bearer)
                        }) { Text("Retry") }
                    }
                }
            }
            if (url == null) {
                Surface(Modifier.fillMaxSize()) { }
            } else {
                // The FrameLayout is created once; because target is read inside update, a new
                // target re-runs update and attaches the path it names, not this screen's path
                // argument, but only when its connection id matches.
                AndroidView(
                    factory = { context -> FrameLayout(context) },
                    modifier = Modifier.fillMaxSize(),
                    update = { container ->
                        val current = target
                        if (current?.first == connectionId) {
                            holder.attach(container, conn, current.second, bearer)
                        }
                    },
                )
            }
        }
    }
}

/**
 * The returned script runs only when the page origin matches and the pathname is the mount or
 * below it. For cookiePath "/chat/", mount becomes "/chat", so "/chat" and "/chat/x" match but
 * "/chatroom" does not. The cookie is scoped to "/chat/", and Secure is added only over https.
 */
fun directBearerScript(token: String, origin: String, cookiePath: String): String {
    val encodedToken = jsonQuote(token)
    val encodedOrigin = jsonQuote(origin)
    // Trailing slashes are trimmed so that appending "/" in the script gives exactly one slash.
    val encodedPath = jsonQuote(cookiePath.trimEnd('/'))
    return """
        (() => {
          if (location.origin !== $encodedOrigin) return;
          const mount = $encodedPath;
          if (!(location.pathname === mount || location.pathname.startsWith(mount + '/'))) return;
          localStorage.setItem('term_llm_token', $encodedToken);
          document.cookie = 'term_llm_token=' + encodeURIComponent($encodedToken) + '; path=' + mount + '/; SameSite=Strict' + (location.protocol === 'https:' ? '; Secure' : '');
        })();
    """.trimIndent()
}

// Quotes a string as a JSON/JavaScript string literal.
fun jsonQuote(value: String): String {
    val escaped = value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
    return "\"" + escaped + "\""
}
