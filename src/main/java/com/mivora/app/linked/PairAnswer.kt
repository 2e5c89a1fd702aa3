/*
 * Holds one pairing answer's fields as plain values (keys, nonce, request hash, device identity,
 * scope, path, label, mac and sig bytes); nothing is checked here.
 */
package com.mivora.app.linked

data class PairAnswer(
    val v: Int,
    val type: String,
    val invitationId: ByteArray,
    val hostKey: ByteArray,
    val deviceKey: ByteArray,
    val deviceNonce: ByteArray,
    val requestHash: ByteArray,
    val deviceId: ByteArray,
    val reconnectCapability: ByteArray,
    val scope: String,
    val basePath: String,
    val hostLabel: String,
    val mac: ByteArray,
    val sig: ByteArray,
)
