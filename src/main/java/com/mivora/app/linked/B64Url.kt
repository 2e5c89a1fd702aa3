/*
 * Encodes bytes as unpadded URL-safe Base64, and decodes a string only if it is in that exact form
 * and within a byte limit, returning null on any bad input.
 */
package com.mivora.app.linked

import java.util.Base64

object B64Url {
    fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    fun decode(value: String, maximumBytes: Int): ByteArray? {
        val maximumLength = ((maximumBytes + 2) / 3) * 4
        if (value.isEmpty() || value.length > maximumLength) return null
        val alphabet = ('A'..'Z').toSet() + ('a'..'z').toSet() + ('0'..'9').toSet() + setOf('-', '_')
        if (!value.all { it in alphabet }) return null
        val decoded = runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull() ?: return null
        // Re-encoding must give back the same string, so a last character with stray low bits is
        // refused.
        if (decoded.size > maximumBytes || encode(decoded) != value) return null
        return decoded
    }
}
