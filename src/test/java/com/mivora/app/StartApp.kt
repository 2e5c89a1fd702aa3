package com.mivora.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start on this machine: MainActivity under Robolectric, printing what its screen shows.
 * With `-Dmivora.source=<address>` (and `-Dmivora.token=<token>`) it first adds that server through
 * the Add-source screen. Run it as the README says; it is not part of the test suite.
 */
@RunWith(AndroidJUnit4::class)
class StartApp : AppTest() {
    @Test
    fun start() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Agents").fetchSemanticsNodes().isNotEmpty() }
        System.getProperty("mivora.source")?.takeIf { it.isNotBlank() }?.let { source ->
            compose.onNodeWithText("Add a source").performClick()
            compose.onNodeWithText("Server address").performTextInput(source)
            System.getProperty("mivora.token")?.let { compose.onNodeWithText("Token (optional, stored encrypted)").performTextInput(it) }
            compose.onNodeWithText("Save").performClick()
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Add another source").fetchSemanticsNodes().isNotEmpty() }
            // The looper runs only while the test idles it: let the first refresh land.
            repeat(20) {
                Thread.sleep(250)
                compose.waitForIdle()
            }
        }
        println(screenText(compose.onRoot().fetchSemanticsNode()).joinToString("\n"))
    }
}

/** The texts a screen shows, in reading order. */
fun screenText(node: SemanticsNode): List<String> =
    (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        node.children.flatMap(::screenText)
