package com.mivora.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            val service = Robolectric.buildService(ListenService::class.java).create().get()
            val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ListenService::class.java), binder)
        }
    }).around(compose)

    /** Waits until [text] shows somewhere on the screen. */
    fun waitFor(text: String, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}
