package com.mivora.app.ui

import com.mivora.app.data.ServerAddress
import com.mivora.app.net.Discovery

/**
 * Parses the address and asks the server which role it plays. Detection never writes a
 * connection; an unparsable address or a failed probe comes back as a failed [Result].
 */
internal suspend fun AppViewModel.detect(rawUrl: String): Result<ProbeResult> {
    val url = ServerAddress.parse(rawUrl)
        ?: return Result.failure(IllegalArgumentException(invalidAddressMessage(rawUrl)))
    // Any probe exception is returned as a failure, never thrown.
    return try {
        Result.success(ProbeResult(url, Discovery.detect(url)))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
