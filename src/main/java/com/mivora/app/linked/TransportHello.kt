/*
 * Carries the device key, id, nonce, reconnectCapability and sig as raw byte arrays.
 */
package com.mivora.app.linked

data class TransportHello(
    val deviceKey: ByteArray,
    val deviceId: ByteArray,
    val reconnectCapability: ByteArray,
    val deviceNonce: ByteArray,
    val sig: ByteArray,
)
