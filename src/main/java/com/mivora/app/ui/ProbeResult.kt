package com.mivora.app.ui

import com.mivora.app.model.ServerRole
import okhttp3.HttpUrl

/** Result of detecting a typed server address: the parsed URL and the role the server reported. */
data class ProbeResult(val url: HttpUrl, val role: ServerRole)
