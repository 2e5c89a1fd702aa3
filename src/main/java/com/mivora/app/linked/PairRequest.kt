/*
 * Bundles an invitation id, device key, nonce and name with mac and sig bytes; data only.
 */
package com.mivora.app.linked

data class PairRequest(
    val invitationId: ByteArray,
    val deviceKey: ByteArray,
    val deviceNonce: ByteArray,
    val deviceName: String,
    val mac: ByteArray,
    val sig: ByteArray,
)
