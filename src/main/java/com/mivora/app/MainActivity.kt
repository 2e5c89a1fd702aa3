package com.mivora.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mivora.app.auth.NativeLogin
import com.mivora.app.data.ServerAddress
import com.mivora.app.push.PushCenter
import com.mivora.app.push.PushNotifications
import com.mivora.app.ui.AppRoot
import com.mivora.app.ui.AppViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The launcher: hosts [AppRoot], takes the native-login callback, push notification taps and the
 * live-voice shortcut, and asks for runtime permissions on behalf of the chat page and push.
 */
class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()
    private var pendingPermission: ((Boolean) -> Unit)? = null
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // Cleared first: the decision may ask for the next permission.
        val decide = pendingPermission
        pendingPermission = null
        decide?.invoke(granted)
    }

    /** Asks Android for one permission; a second request while one is open is refused. */
    fun requestPermission(permission: String, decide: (Boolean) -> Unit) {
        if (pendingPermission != null) return decide(false)
        pendingPermission = decide
        permissionLauncher.launch(permission)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PushCenter.permissionRequester = {
            val result = CompletableDeferred<Boolean>()
            runOnUiThread {
                PushNotifications.markPromptRequested(this)
                requestPermission(Manifest.permission.POST_NOTIFICATIONS) { result.complete(it) }
            }
            result.await()
        }
        setContent { AppRoot(viewModel(), ::requestPermission) }
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    override fun onStart() {
        super.onStart()
        PushCenter.noteAppVisibility(true)
    }

    override fun onStop() {
        PushCenter.noteAppVisibility(false)
        super.onStop()
    }

    private fun handle(intent: Intent?) {
        if (intent?.action == ACTION_LIVE_VOICE) vm.requestLiveVoice()
        val data = intent?.data
        if (data?.scheme == NativeLogin.CALLBACK_SCHEME) vm.completeNativeLogin(data.toString())
        // A push notification tap: open that server's chat at the deep link; an unknown route only
        // opens the app.
        val link = intent?.getStringExtra(PushNotifications.EXTRA_DEEP_LINK)?.toHttpUrlOrNull() ?: return
        val route = intent.getStringExtra(PushNotifications.EXTRA_ROUTE)
        // A cold start from a tap comes before the saved servers are loaded.
        lifecycleScope.launch {
            vm.settingsReady.first { it }
            val connection = vm.connections.firstOrNull { it.id == route }
                ?: vm.connections.firstOrNull { c -> c.url.toHttpUrlOrNull()?.let { ServerAddress.isWithinMount(link, it) } == true }
                ?: return@launch
            vm.openChat(connection.id, link.encodedPath + (link.encodedQuery?.let { "?$it" } ?: ""))
        }
    }

    companion object {
        const val ACTION_LIVE_VOICE = "com.mivora.app.action.LIVE_VOICE"
    }
}
