/*
 * A serializable list of download records, empty by default.
 */
package com.mivora.app.listen

import kotlinx.serialization.Serializable

@Serializable
data class DownloadSnapshot(val records: List<DownloadRecord> = emptyList())
