package com.mivora.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlinx.coroutines.test.StandardTestDispatcher
import com.mivora.app.listen.ListenService
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity under Robolectric, with the host's part played here: Robolectric binds no service by
 * itself, so the Listen media session service is created and handed to whoever binds it.
 */
@OptIn(ExperimentalTestApi::class)
abstract class AppTest {
    // The screens' coroutines run on the test's main thread, as on a device, and not on the thread
    // that resumed them: each idle check first runs those that are due.
    private val effects = StandardTestDispatcher()
    val compose = createAndroidComposeRule<MainActivity>(effects)
    private val runEffects = object : IdlingResource {
        override fun getName() = "screen coroutines"
        override fun isIdleNow() = true.also { effects.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
    }

    private val listenService = Robolectric.buildService(ListenService::class.java)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            val binder = listenService.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ListenService::class.java), binder)
            IdlingRegistry.getInstance().register(runEffects)
        }

        // The media session registry outlives the test's application.
        override fun after() {
            IdlingRegistry.getInstance().unregister(runEffects)
            listenService.destroy()
        }
    }).around(compose)

    /** Adds a server through the Add-source screen and waits until the saved server's home shows. */
    fun addSource(address: String, token: String? = null) {
        waitFor("Agents")
        compose.onAllNodesWithText("Add", substring = true).filter(hasClickAction()).onFirst().performClick()
        compose.onNodeWithText("Server address").performTextInput(address)
        token?.let { compose.onNodeWithText("Token", substring = true).performTextInput(it) }
        compose.onNodeWithText("Save").performClick()
        // The screen closes once the server is saved; home's last row may be below the fold.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Server address").fetchSemanticsNodes().isEmpty() }
        settle()
    }

    /** Lets background work land: the main looper runs only while the test idles it. */
    fun settle(rounds: Int = 12) = repeat(rounds) {
        Thread.sleep(150)
        compose.waitForIdle()
    }

    /** Waits until [text] shows somewhere on the screen. */
    fun waitFor(text: String, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}
