package com.mivora.app.net

/** Discovery failure with a message suitable for direct display. */
class DiscoveryException(override val message: String) : Exception(message)
