package com.mivora.app.listen

import kotlinx.serialization.Serializable

/** State of a download. */
@Serializable
enum class DownloadStatus { QUEUED, RUNNING, PAUSED, COMPLETE, FAILED, CANCELLED }
