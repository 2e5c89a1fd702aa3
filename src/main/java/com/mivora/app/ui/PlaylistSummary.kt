/*
 * Draws a playlist's summary: its name in medium weight, and below it a muted caption with the
 * entry count and, when there is one, the first entry's title.
 */
package com.mivora.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mivora.app.music.Playlist

@Composable
internal fun PlaylistSummary(playlist: Playlist) {
    // Both lines sit 2dp apart inside 12dp padding, aligned to the start edge.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            playlist.name,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
        )
        // Three entries starting with "Intro" give "3 entries · first: Intro"; an empty playlist
        // gives just "0 entries".
        Text(
            "${playlist.entries.size} entries${
                playlist.entries.firstOrNull()?.let { " · first: ${it.title}" } ?: ""
            }",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
