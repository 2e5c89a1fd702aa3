/*
 * Holds what a device keeps about its host link; the derived values are recomputed on every read.
 */
package com.mivora.app.linked

data class LinkedDevicesCredential(
    val hostKey: ByteArray,
    val deviceSeed: ByteArray,
    val deviceId: String? = null,
    val reconnectCapability: ByteArray? = null,
    val brokerUrl: String,
    val scope: String? = null,
    val basePath: String? = null,
    val hostLabel: String? = null,
    val pairedAtSeconds: Long? = null,
) {
    /**
     * Derived from deviceSeed on each access, not cached.
     */
    val devicePublicKey: ByteArray
        get() = LinkedDevicesCrypto.publicKey(deviceSeed)

    val hostId: String
        get() = B64Url.encode(LinkedDevicesCrypto.sha256(hostKey))

    /**
     * Pairing counts as done only when both fields are present; either one alone is not enough.
     */
    val paired: Boolean
        get() = deviceId != null && reconnectCapability != null
}
