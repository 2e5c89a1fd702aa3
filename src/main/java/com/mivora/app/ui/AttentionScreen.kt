/*
 * Shows a list of attention items under a top bar with a refresh action and, while acknowledgeable
 * unseen items exist, a Summary action that runs acknowledgeConnections in a coroutine. The
 * summary text and a busy flag are held as local remembered state. acknowledgeConnections writes
 * both back through the two lambdas it receives. Below an optional summary banner sit three count
 * chips taken from totals, then either an empty-state message or one card per item.
 */
package com.mivora.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivora.app.data.Connection
import com.mivora.app.model.AttentionItem
import kotlinx.coroutines.launch

/**
 * items, totals and connections come in separately, so the chips can show counts even when items
 * is empty.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttentionScreen(
    vm: AppViewModel,
    items: List<AttentionItem>,
    totals: Triple<Int, Int, Int>,
    connections: List<Connection>,
    onOpenChat: (String, String) -> Unit,
) {
    // Null means no banner is drawn. The value lives only while this composable stays in
    // composition.
    var summary by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when the screen leaves composition, so a summary
    // still running at that point never writes its result.
    val scope = rememberCoroutineScope()
    Scaffold(topBar = {
        TopAppBar(title = { Text("Attention") }, actions = {
            IconButton(onClick = { vm.refreshAll() }) { Icon(Icons.Default.Refresh, null) }
            // Only offered while unseen items can still be acknowledged and no summary is in flight.
            if (items.any { it.kind == "unseen" && it.canAcknowledge } && !busy) {
                // busy is set before launching so the button hides at once and a second tap cannot
                // start another summary; acknowledgeConnections gets the setter to clear it.
                TextButton(onClick = {
                    busy = true
                    scope.launch { acknowledgeConnections(connections, vm, { busy = it }) { summary = it } }
                }) { Text("Summary") }
            }
        })
    }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only emitted when a summary exists, and declared first so it sits above the chips.
            summary?.let {
                item {
                    Surface(Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.secondaryContainer
                    ) {
                        Text(
                            it, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The Triple is read positionally: first is running, second is needs input,
                    // third is unseen. For example, Triple(2, 1, 5) gives "2 running", "1 needs
                    // input" and "5 unseen".
                    CountChip("${totals.first} running",
                        MaterialTheme.colorScheme.onPrimaryContainer, MaterialTheme.colorScheme.primaryContainer)
                    CountChip("${totals.second} needs input",
                        MaterialTheme.colorScheme.onSecondaryContainer, MaterialTheme.colorScheme.secondaryContainer)
                    CountChip("${totals.third} unseen",
                        MaterialTheme.colorScheme.onTertiaryContainer, MaterialTheme.colorScheme.tertiaryContainer)
                }
            }
            // This message replaces the cards but not the chips, which still show whatever totals
            // holds.
            if (items.isEmpty()) item {
                Text(
                    "Nothing needs you right now. Pull attention from the server only when you want an update.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Joining the four fields gives each row a stable key. For example, connection "a",
            // session "s1", kind "unseen" and seq 3 give "a:s1:unseen:3", so rows keep their
            // identity when the list changes. Two items that match in all four fields would
            // produce the same key, which LazyColumn rejects.
            items(items, key = { "${it.connectionId}:${it.sessionId}:${it.kind}:${it.attentionSeq}" }) { item ->
                AttentionItemCard(item, OpenChatAction(onOpenChat, item), MarkSeenAction(vm, item))
            }
        }
    }
}
