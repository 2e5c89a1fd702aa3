/*
 * Parses and validates a versioned pairing link into a value holding the broker URL, host key,
 * invitation id, expiry, optional label, pairing secret and optional capability. The companion's
 * parse splits the URI into query and fragment, runs each through strict, then checks each field
 * in turn, and throws InvalidLink at the first failure. The instance exposes derived identifiers
 * and a fingerprint from the host key, an expiry check, and a log-friendly form without the
 * secret.
 */
package com.mivora.app.linked

import java.net.URI
import java.net.URLDecoder

/**
 * Parsed `mivora://pair?v=2&b=<broker>&h=<hostKey>&i=<token>&e=<unix>(&n=<label>)#s=<secret>(&c=<capability>)`
 * pairing link. The pairing secret travels in the URL fragment and is left
 * out of [redacted].
 */
data class LinkedDevicesPairingLink(
    val broker: String,
    val hostKey: ByteArray,
    val invitationId: ByteArray,
    val expiresAtSeconds: Long,
    val hostLabel: String?,
    val pairingSecret: ByteArray,
    val invitationCapability: String?,
) {
    /**
     * Both ids are recomputed on each access: hostId is the B64Url form of the SHA-256 of the raw
     * host key, and invitationIdString is the B64Url form of the raw id bytes.
     */
    val hostId: String get() = B64Url.encode(LinkedDevicesCrypto.sha256(hostKey))
    val invitationIdString: String get() = B64Url.encode(invitationId)

    /**
     * SHA-256 fingerprint of the advertised host key — first 8 bytes as hex,
     * colon separated.
     */
    val hostFingerprint: String
        get() = LinkedDevicesCrypto.sha256(hostKey).take(8).joinToString(":") {
            // Masking with 0xff makes a signed byte such as -1 format as "FF" rather than
            // "FFFFFFFF".
            String.format("%02X", it.toInt() and 0xff)
        }

    /**
     * The boundary second already counts as expired: with expiresAtSeconds 1000, a nowSeconds of
     * 1000 returns true.
     */
    fun isExpired(nowSeconds: Long = System.currentTimeMillis() / 1000): Boolean =
        nowSeconds >= expiresAtSeconds

    /**
     * Besides masking the secret, this leaves out the label and the capability, and it re-encodes
     * the key from bytes rather than echoing the input text.
     */
    fun redacted(): String =
        "mivora://pair?v=2&b=$broker&h=${B64Url.encode(hostKey)}&i=$invitationIdString" +
            "&e=$expiresAtSeconds#s=<redacted>"

    companion object {
        /**
         * Parses and validates a pairing link; any malformed link throws
         * [LinkedDevicesProtocolError.InvalidLink].
         */
        fun parse(raw: String): LinkedDevicesPairingLink {
            if (raw.isEmpty()) throw LinkedDevicesProtocolError.InvalidLink
            // The limit counts UTF-8 bytes, not chars, so multi-byte text hits it sooner, and
            // oversized input is rejected before URI parsing.
            if (raw.toByteArray(Charsets.UTF_8).size > LinkedDevicesWire.MAX_LINK_BYTES) throw LinkedDevicesProtocolError.InvalidLink
            val u: URI = try { URI(raw) } catch (_: Throwable) {
                throw LinkedDevicesProtocolError.InvalidLink
            }
            // userinfo, an explicit port and a path are rejected outright.
            if (
                u.scheme != "mivora" ||
                u.host != "pair" ||
                u.rawUserInfo != null ||
                u.port != -1 ||
                !(u.rawPath ?: "").isEmpty()
            ) {
                throw LinkedDevicesProtocolError.InvalidLink
            }
            // Query and fragment are both mandatory, so a link that has lost its fragment fails
            // here before any field is examined.
            val rawQuery = u.rawQuery ?: throw LinkedDevicesProtocolError.InvalidLink
            val rawFragment = u.rawFragment ?: throw LinkedDevicesProtocolError.InvalidLink
            val q = strict(rawQuery, required = setOf("v", "b", "h", "i", "e"), optional = setOf("n"))
            // The comparison is against the decoded text, so "v=02" or "v=2.0" fail.
            if (q["v"] != "2") throw LinkedDevicesProtocolError.InvalidLink
            val f = strict(rawFragment, required = setOf("s"), optional = setOf("c"))
            // The normalized form from validateBroker is stored, not the raw value.
            val broker = validateBroker(q.getValue("b")) ?: throw LinkedDevicesProtocolError.InvalidLink
            // Each decoded byte array must have exactly the expected length, whatever
            // B64Url.decode accepts.
            val hostKey = B64Url.decode(q.getValue("h"), LinkedDevicesWire.KEY_BYTES)
                ?.takeIf { it.size == LinkedDevicesWire.KEY_BYTES }
                ?: throw LinkedDevicesProtocolError.InvalidLink
            val invitationId = B64Url.decode(q.getValue("i"), LinkedDevicesWire.INVITATION_ID_BYTES)
                ?.takeIf { it.size == LinkedDevicesWire.INVITATION_ID_BYTES }
                ?: throw LinkedDevicesProtocolError.InvalidLink
            val secret = B64Url.decode(f.getValue("s"), LinkedDevicesWire.SECRET_BYTES)
                ?.takeIf { it.size == LinkedDevicesWire.SECRET_BYTES }
                ?: throw LinkedDevicesProtocolError.InvalidLink
            val rawExpires = q.getValue("e")
            // Only canonical positive decimals pass: "+5" and "0123" fail here, "-5" fails the > 0
            // check, and a value too large for Long makes toLongOrNull return null.
            if (rawExpires.startsWith("+") || rawExpires.startsWith("0")) {
                throw LinkedDevicesProtocolError.InvalidLink
            }
            val expires = rawExpires.toLongOrNull()
                ?.takeIf { it > 0 && it.toString() == rawExpires }
                ?: throw LinkedDevicesProtocolError.InvalidLink
            // This is called only to throw on a bad label; the stored hostLabel is the decoded
            // q["n"].
            q["n"]?.let { validateLabel(it) }
            f["c"]?.let { capability ->
                // Capability is at most 128 UTF-8 bytes of a URL-safe
                // character set.
                if (capability.toByteArray(Charsets.UTF_8).size > LinkedDevicesWire.MAX_CAPABILITY_BYTES ||
                    capability.any { ch ->
                        !((ch in 'A'..'Z') || (ch in 'a'..'z') || (ch in '0'..'9') || ch == '-' || ch == '_')
                    }
                ) throw LinkedDevicesProtocolError.InvalidLink
            }
            return LinkedDevicesPairingLink(
                broker = broker,
                hostKey = hostKey,
                invitationId = invitationId,
                expiresAtSeconds = expires,
                hostLabel = q["n"],
                pairingSecret = secret,
                invitationCapability = f["c"],
            )
        }

        /** Exact key set, no duplicate, no empty value. */
        private fun strict(
            raw: String,
            required: Set<String>,
            optional: Set<String>,
        ): Map<String, String> {
            if (raw.isEmpty()) throw LinkedDevicesProtocolError.InvalidLink
            val values = HashMap<String, String>()
            // Splitting happens on the raw text, so an encoded %26 stays inside its value, while
            // an empty segment from "a=1&&b=2" or a trailing "&" has no '=' and is rejected.
            for (field in raw.split("&")) {
                // Only the first '=' separates name from value, so "s=ab=" yields the value "ab=".
                val split = field.indexOf('=')
                if (split < 0) throw LinkedDevicesProtocolError.InvalidLink
                // Names are decoded too, so "%76=2" counts as the key "v".
                val name = formDecode(field.substring(0, split))
                    ?: throw LinkedDevicesProtocolError.InvalidLink
                val value = formDecode(field.substring(split + 1))
                    ?: throw LinkedDevicesProtocolError.InvalidLink
                if (name !in required && name !in optional) throw LinkedDevicesProtocolError.InvalidLink
                // A repeated key is rejected even when both values match.
                if (name in values || value.isEmpty()) throw LinkedDevicesProtocolError.InvalidLink
                values[name] = value
            }
            if (!values.keys.containsAll(required)) throw LinkedDevicesProtocolError.InvalidLink
            return values
        }

        /** Per-component percent decode; `+` decodes to a space. Invalid
         *  percent-encoding yields `null`. */
        private fun formDecode(value: String): String? = try {
            // Malformed percent sequences make URLDecoder throw, and that is mapped to null.
            URLDecoder.decode(value.replace("+", "%20"), Charsets.UTF_8.name())
        } catch (_: Throwable) {
            null
        }

        /**
         * Normalizes the broker URL: scheme https (or http only for a
         * loopback host), host present, no user info/query/fragment,
         * trailing slashes dropped. Returns null when invalid.
         */
        private fun validateBroker(raw: String): String? {
            val u: URI = try { URI(raw) } catch (_: Throwable) { return null }
            val scheme = u.scheme?.lowercase() ?: return null
            // A null host covers authorities that java.net.URI cannot read as server-based; an
            // IPv6 literal comes back in brackets, such as "[::1]".
            val host = u.host?.lowercase() ?: return null
            if (host.isEmpty()) return null
            if (u.rawUserInfo != null || u.rawQuery != null || u.rawFragment != null) return null
            if (!(scheme == "https" || (scheme == "http" && isLoopback(host)))) return null

            var path = u.rawPath ?: ""
            // "/relay//" becomes "/relay", and a bare "/" is kept here and then left out of the
            // result, while percent-encoding in rawPath is kept as it is.
            while (path.endsWith("/") && path != "/") path = path.dropLast(1)

            val portPart = if (u.port == -1) "" else ":${u.port}"
            return "$scheme://$host$portPart${if (path == "/") "" else path}"
        }

        /**
         * This is a text match on the lowercased host, with no name resolution.
         */
        fun isLoopback(host: String): Boolean =
            host == "localhost" ||
                host.endsWith(".localhost") ||
                host == "127.0.0.1" ||
                host == "::1" ||
                host == "[::1]" ||
                host.startsWith("127.")

        /** Non-empty, at most 64 UTF-8 bytes, and no code unit of category
         *  Cc or Cf (this rejects `\r`/`\n`). */
        fun validateLabel(value: String) {
            // The length limit is in UTF-8 bytes, so labels with multi-byte characters hold fewer
            // characters.
            if (value.isEmpty() || value.toByteArray(Charsets.UTF_8).size > LinkedDevicesWire.MAX_LABEL_BYTES) {
                throw LinkedDevicesProtocolError.InvalidLink
            }
            for (ch in value) {
                // Categories are checked per UTF-16 unit, so the two halves of a surrogate pair
                // have type SURROGATE and pass.
                val category = Character.getType(ch)
                if (category == Character.CONTROL.toInt() ||
                    category == Character.FORMAT.toInt()
                ) throw LinkedDevicesProtocolError.InvalidLink
            }
        }
    }
}
