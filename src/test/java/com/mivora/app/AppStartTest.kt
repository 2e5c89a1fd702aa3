/*
 * Checks that a fresh app with no saved sources opens on the agents home showing its Add a source
 * prompt.
 */
package com.mivora.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest : AppTest() {
    @Test
    fun startsOnTheAgentsHomeWithNoSources() {
        waitFor("Add a source")
        compose.onNodeWithText("Add a source").assertIsDisplayed()
    }
}
