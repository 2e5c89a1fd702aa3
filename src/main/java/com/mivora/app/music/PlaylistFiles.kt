package com.mivora.app.music

import android.content.Context
import android.net.Uri

/** Reads playlist documents picked through the system file picker. */
object PlaylistFiles {
    /** The whole document as UTF-8 without a byte order mark, or null when it cannot be read. */
    fun readAll(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8).removePrefix("\uFEFF") }
    }.getOrNull()
}
