/*
 * Combines challenge and device fields with an offerSdp string; every other field is a byte array.
 */
package com.mivora.app.linked

data class TransportRequest(
    val challengeId: ByteArray,
    val hostNonce: ByteArray,
    val deviceKey: ByteArray,
    val deviceNonce: ByteArray,
    val deviceId: ByteArray,
    val offerSdp: String,
    val sig: ByteArray,
)
