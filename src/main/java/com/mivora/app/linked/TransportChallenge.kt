/*
 * Holds a versioned challenge record: byte-array keys, nonces and ids, plus an expiresAt time and
 * sig.
 */
package com.mivora.app.linked

data class TransportChallenge(
    val v: Int,
    val type: String,
    val challengeId: ByteArray,
    val hostKey: ByteArray,
    val hostNonce: ByteArray,
    val deviceKey: ByteArray,
    val deviceId: ByteArray,
    val expiresAt: Long,
    val sig: ByteArray,
)
