/*
 * Serializable record for one connection; when decoding, a missing kind becomes UNKNOWN and a
 * missing needsKindReview becomes false.
 */
package com.mivora.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Connection(
    val id: String,
    val name: String,
    val kind: ServerKind = ServerKind.UNKNOWN,
    val url: String,
    val needsKindReview: Boolean = false,
)
