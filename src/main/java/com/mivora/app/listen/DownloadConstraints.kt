package com.mivora.app.listen

/**
 * The network conditions a download is willing to run under: `networkRequired` defaults true and
 * `unmetered` defaults false.
 */
data class DownloadConstraints(
  val networkRequired: Boolean = true,
  val unmetered: Boolean = false,
)
