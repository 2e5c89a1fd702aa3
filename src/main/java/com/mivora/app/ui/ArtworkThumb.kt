/*
 * Shows cover art for a listen item at a given size, clipped to the small shape and cropped to
 * fill, with a surface-variant box while no bitmap is available. Loading runs on the IO
 * dispatcher: it first asks the artwork for a bitmap, and only if that fails fetches and asks
 * again.
 */
package com.mivora.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.mivora.app.listen.ListenArtwork
import com.mivora.app.listen.ListenItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cover art for a queue row; a plain placeholder box when there is no artwork. */
@Composable
internal fun ArtworkThumb(artwork: ListenArtwork?, item: ListenItem, size: Dp) {
    // Keyed on the same values as the effect, so a different item resets to the placeholder
    // instead of keeping the previous cover while the new one loads.
    var bitmap by remember(artwork, item.artworkUrl, item.sourceId) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(artwork, item.artworkUrl, item.sourceId) {
        // With no artwork source or a blank URL nothing loads, and the placeholder stays.
        if (artwork == null || item.artworkUrl.isNullOrBlank()) return@LaunchedEffect
        // fetch blocks on the network, so both run on the IO dispatcher.
        bitmap = withContext(Dispatchers.IO) {
            // When bitmap returns null, fetch is tried. A non-null fetch result leads to a second
            // bitmap read, and a null one leaves the placeholder.
            artwork.bitmap(item) ?: artwork.fetch(item)?.let { artwork.bitmap(item) }
        }
    }
    val modifier = Modifier.size(size).clip(MaterialTheme.shapes.small)
    // Copied to a local so the null check smart-casts; the delegated state cannot be smart-cast.
    val shown = bitmap
    if (shown != null) {
        Image(shown.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    } else {
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
    }
}
