package com.mivora.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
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
abstract class AppTest {
    val compose = createAndroidComposeRule<MainActivity>()

    private val listenService = Robolectric.buildService(ListenService::class.java)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            val binder = listenService.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ListenService::class.java), binder)
        }

        // The media session registry outlives the test's application.
        override fun after() {
            listenService.destroy()
        }
    }).around(compose)

    /** Adds a server through the Add-source screen and waits until home lists it. */
    fun addSource(address: String, token: String? = null) {
        waitFor("Agents")
        compose.onAllNodesWithText("Add", substring = true).filter(hasClickAction()).onFirst().performClick()
        compose.onNodeWithText("Server address").performTextInput(address)
        token?.let { compose.onNodeWithText("Token", substring = true).performTextInput(it) }
        compose.onNodeWithText("Save").performClick()
        waitFor("Add another source", 15_000)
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
