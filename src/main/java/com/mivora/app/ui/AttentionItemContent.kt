/*
 * Renders one attention item as a card body, and implements `@Composable () -> Unit` so an
 * instance can be passed wherever composable content is expected. The item and both callbacks are
 * fixed at construction, and invoke reads them on each composition. It stacks a header row (kind
 * chip and node name), the title, an optional result line and an action row, spaced 6dp apart
 * inside 12dp padding.
 */
package com.mivora.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivora.app.model.AttentionItem

// Card body for a single attention item: kind chip, node name, title, outcome and actions.
internal class AttentionItemContent(
    private val item: AttentionItem,
    private val onOpen: () -> Unit,
    private val onAcknowledge: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The label and both chip colours branch on the same test: only the exact string
                // "input_required" gives "needs input" on secondary-container colours, and every
                // other kind gets "unseen" on tertiary-container colours.
                val kindLabel = if (item.kind == "input_required") "needs input" else "unseen"
                val contentColor = if (item.kind == "input_required") {
                    MaterialTheme.colorScheme.onSecondaryContainer
                } else {
                    MaterialTheme.colorScheme.onTertiaryContainer
                }
                val containerColor = if (item.kind == "input_required") {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    MaterialTheme.colorScheme.tertiaryContainer
                }
                CountChip(
                    label = kindLabel,
                    contentColor = contentColor,
                    containerColor = containerColor
                )
                Text(
                    item.nodeName,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(
                item.title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium
            )
            // Null, empty and whitespace-only outcomes all become null, so no "Result:" line is
            // drawn. For example, "  " fails isNotBlank, takeIf returns null and the Text is
            // skipped.
            val outcome = item.outcome?.takeIf { it.isNotBlank() }
            if (outcome != null) {
                Text(
                    "Result: $outcome",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Resume opens the chat at resumePath. With no resume path there is no button.
                if (item.resumePath != null) {
                    // The callback takes no arguments, so whoever builds this instance must have
                    // already bound it to this item.
                    TextButton(
                        onClick = onOpen,
                        content = resumeButtonContent
                    )
                }
                // Acknowledging needs storeInstanceId and attentionSeq (see canAcknowledge).
                if (item.canAcknowledge) {
                    // Like onOpen, onAcknowledge is passed straight through as the click handler
                    // and receives no item or index.
                    TextButton(
                        onClick = onAcknowledge,
                        content = acknowledgeButtonContent
                    )
                }
            }
        }
    }
}
