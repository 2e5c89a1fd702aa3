package com.mivora.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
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
        waitFor("Agents")
        System.getProperty("mivora.source")?.takeIf { it.isNotBlank() }?.let { addSource(it, System.getProperty("mivora.token")) }
        println(screenText(compose.onRoot().fetchSemanticsNode()).joinToString("\n"))
    }
}

/** The texts a screen shows, in reading order. */
fun screenText(node: SemanticsNode): List<String> =
    (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        node.children.flatMap(::screenText)
