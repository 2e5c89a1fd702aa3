/*
 * Carries an invitation id with a free-text reason string; it holds data only.
 */
package com.mivora.app.linked

data class PairReject(
    val invitationId: ByteArray,
    val reason: String,
)
