/*
 * Supplies the hashing, HMAC-SHA256 and Ed25519 helpers and the input checks used by
 * linked-devices pairing. Malformed peer data ends as a false result or a
 * LinkedDevicesProtocolError. The only shared state is one SecureRandom, which is used by random.
 */
package com.mivora.app.linked

import com.google.crypto.tink.subtle.Ed25519Sign
import com.google.crypto.tink.subtle.Ed25519Verify
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object LinkedDevicesCrypto {
    private val secureRandom = SecureRandom()

    fun random(count: Int): ByteArray = ByteArray(count).also { secureRandom.nextBytes(it) }

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    fun hmac(key: ByteArray, message: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").apply {
        init(SecretKeySpec(key, "HmacSHA256"))
    }.doFinal(message)

    /**
     * Compares without exiting early: the loop always runs over the longer length, pads the
     * shorter array with zero and ORs every byte difference together. A length mismatch starts the
     * result at 1, so [1, 2] against [1, 2, 0] is false even though the padded bytes match.
     */
    fun constantTimeEqual(lhs: ByteArray, rhs: ByteArray): Boolean {
        var difference = if (lhs.size == rhs.size) 0 else 1
        val max = maxOf(lhs.size, rhs.size)
        for (index in 0 until max) {
            val left = if (index < lhs.size) lhs[index].toInt() else 0
            val right = if (index < rhs.size) rhs[index].toInt() else 0
            difference = difference or (left xor right)
        }
        return difference == 0
    }

    fun publicKey(seed: ByteArray): ByteArray = Ed25519Sign.KeyPair.newKeyPairFromSeed(seed).publicKey

    fun sign(seed: ByteArray, transcript: ByteArray): ByteArray = Ed25519Sign(seed).sign(transcript)

    /**
     * Wrong-sized keys or signatures never reach Tink. Tink's verify throws on a bad signature, so
     * any exception becomes false.
     */
    fun verify(signature: ByteArray, key: ByteArray, transcript: ByteArray): Boolean {
        if (signature.size != LinkedDevicesWire.SIGNATURE_BYTES || key.size != LinkedDevicesWire.KEY_BYTES) return false
        return runCatching { Ed25519Verify(key).verify(signature, transcript) }.isSuccess
    }

    /**
     * Accepts only a path that starts with "/" and contains no "?", "#", backslash, CR, LF or
     * "..". "/a/b" passes, while "/a/../b" and "/a?x" fail.
     */
    fun validBasePath(path: String): Boolean = path.startsWith("/") &&
        !path.contains('?') && !path.contains('#') && !path.contains('\\') &&
        !path.contains('\r') && !path.contains('\n') && !path.contains("..")

    /** Validates every SDP fingerprint line and returns the shared "algorithm HEX:HEX" form. */
    fun fingerprint(sdp: String): String {
        // Size is measured in UTF-8 bytes, and a single NUL byte rejects the whole SDP before any
        // line is parsed.
        val sdpBytes = sdp.toByteArray(Charsets.UTF_8)
        if (sdp.isEmpty() || sdpBytes.size > LinkedDevicesWire.MAX_SDP_BYTES || sdpBytes.any { it == 0.toByte() }) {
            throw LinkedDevicesProtocolError.Invalid("SDP size")
        }
        // Expected digest length in bytes per supported algorithm.
        val expected = mapOf("sha-256" to 32, "sha-384" to 48, "sha-512" to 64)
        var selected: Pair<String, List<String>>? = null
        for (line in sdp.split("\n")) {
            val trimmed = line.removeSuffix("\r")
            if (!trimmed.startsWith("a=fingerprint:")) continue
            val body = trimmed.removePrefix("a=fingerprint:").trim(' ', '\t')
            val separator = body.indexOf(' ')
            if (separator < 0) throw LinkedDevicesProtocolError.Invalid("SDP fingerprint")
            val algorithm = body.substring(0, separator).lowercase(Locale.ROOT)
            val value = body.substring(separator + 1).trim(' ', '\t')
            val bytes = expected[algorithm] ?: throw LinkedDevicesProtocolError.Invalid("SDP fingerprint")
            val parts = value.split(":")
            // The value must have exactly the algorithm's byte count of colon-separated
            // two-character hex groups, so sha-256 needs 32. Hex in either case is accepted.
            if (parts.size != bytes || parts.any { part ->
                    part.length != 2 || part.any { character ->
                        !character.isLetterOrDigit() || character.lowercaseChar() !in "0123456789abcdef"
                    }
                }
            ) throw LinkedDevicesProtocolError.Invalid("SDP fingerprint")
            // The algorithm is lowercased and the hex uppercased, so "SHA-256 ab:.." and "sha-256
            // AB:.." count as the same line below.
            val currentValue = parts.map { it.uppercase(Locale.ROOT) }
            // All fingerprint lines must name the same algorithm and value.
            val next = algorithm to currentValue
            if (selected != null && selected != next) {
                throw LinkedDevicesProtocolError.Invalid("SDP fingerprints disagree")
            }
            selected = next
        }
        // An SDP with no fingerprint line fails; otherwise the result reads like "sha-256
        // AB:CD:...".
        val (algorithm, value) = selected ?: throw LinkedDevicesProtocolError.Invalid("SDP fingerprint missing")
        return "$algorithm ${value.joinToString(":")}"
    }
}
