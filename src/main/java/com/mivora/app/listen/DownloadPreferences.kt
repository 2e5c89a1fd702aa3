package com.mivora.app.listen

/** User download preferences. Defaults: metered networks allowed, 128 MB reserve floor,
 * 2 GB global cap. */
data class DownloadPreferences(
    val allowMetered: Boolean = true,
    val reserveBytes: Long = 128L shl 20,
    val maxBytes: Long = 2L shl 30,
)
