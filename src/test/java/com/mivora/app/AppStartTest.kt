package com.mivora.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheAgentsHomeWithNoSources() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Add a source").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Add a source").assertIsDisplayed()
    }
}
