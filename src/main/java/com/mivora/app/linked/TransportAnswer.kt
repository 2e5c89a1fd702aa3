/*
 * Holds a transport answer's fields: challenge id, host and device keys and nonces, request hash,
 * device id, an answer SDP string and sig bytes; data only.
 */
package com.mivora.app.linked

data class TransportAnswer(
    val v: Int,
    val type: String,
    val challengeId: ByteArray,
    val hostKey: ByteArray,
    val hostNonce: ByteArray,
    val deviceKey: ByteArray,
    val deviceNonce: ByteArray,
    val requestHash: ByteArray,
    val deviceId: ByteArray,
    val answerSdp: String,
    val sig: ByteArray,
)
