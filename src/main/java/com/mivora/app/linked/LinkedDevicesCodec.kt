/*
 * Turns outgoing pairing and transport messages into JSON strings, and turns incoming JSON into
 * typed answers, rejects and challenges. Byte fields travel as unpadded URL-safe Base64 strings.
 * Each encoder writes its keys in a fixed order, with v and type first, and passes the result
 * through checkSize. Each decoder first calls parse, which enforces the size limit, an exact key
 * set, the version and the expected type. It then reads fields through bytes and text, which throw
 * LinkedDevicesProtocolError.Invalid on a missing or wrongly typed value. typeOf lets a caller
 * peek at an incoming message's type before picking a decoder.
 */
package com.mivora.app.linked

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

object LinkedDevicesCodec {
    /**
     * Used only for writing; parsing goes through the default Json instance.
     */
    private val json = Json { encodeDefaults = true }

    /**
     * linkedMapOf keeps the pairs in argument order, so keys appear on the wire exactly as listed;
     * a repeated key would keep its first position but take the later value.
     */
    private fun encodeObject(vararg pairs: Pair<String, JsonElement>): String =
        json.encodeToString(JsonObject.serializer(), JsonObject(linkedMapOf(*pairs)))

    /**
     * The bytes helper reverses this on input, so every byte field round-trips as a Base64 string.
     */
    private fun jsonValue(value: ByteArray) = JsonPrimitive(B64Url.encode(value))
    private fun jsonValue(value: String) = JsonPrimitive(value)
    private fun jsonValue(value: Long) = JsonPrimitive(value)

    /**
     * Every outgoing message passes through checkSize, so an oversized message throws instead of
     * being returned.
     */
    fun encode(r: PairRequest) = checkSize(encodeObject(
            "v" to jsonValue(2), "type" to jsonValue("pair_request"),
            "invitation_id" to jsonValue(r.invitationId), "device_key" to jsonValue(r.deviceKey),
            "device_nonce" to jsonValue(r.deviceNonce), "device_name" to jsonValue(r.deviceName),
            "mac" to jsonValue(r.mac), "sig" to jsonValue(r.sig),
        ))

    fun encode(h: TransportHello) = checkSize(encodeObject(
            "v" to jsonValue(2), "type" to jsonValue("transport_hello"),
            "device_key" to jsonValue(h.deviceKey), "device_id" to jsonValue(h.deviceId),
            "reconnect_capability" to jsonValue(h.reconnectCapability),
            "device_nonce" to jsonValue(h.deviceNonce), "sig" to jsonValue(h.sig),
        ))

    fun encode(r: TransportRequest) = checkSize(encodeObject(
            "v" to jsonValue(2), "type" to jsonValue("transport_request"),
            "challenge_id" to jsonValue(r.challengeId), "host_nonce" to jsonValue(r.hostNonce),
            "device_key" to jsonValue(r.deviceKey), "device_nonce" to jsonValue(r.deviceNonce),
            "device_id" to jsonValue(r.deviceId), "offer_sdp" to jsonValue(r.offerSdp),
            "sig" to jsonValue(r.sig),
        ))

    /**
     * The limit counts UTF-8 bytes, not characters, so a three-byte character uses three of
     * MAX_MESSAGE_BYTES.
     */
    private fun checkSize(value: String): String {
        if (value.toByteArray(Charsets.UTF_8).size > LinkedDevicesWire.MAX_MESSAGE_BYTES) throw LinkedDevicesProtocolError.Invalid("message size")
        return value
    }

    /**
     * fields must equal the key set exactly, so callers list v and type too; any missing or extra
     * key fails. Every rejection here gives the same "message shape" reason, whatever the cause.
     */
    fun parse(data: String, expectedType: String, fields: Set<String>): JsonObject {
        // The size is checked before parsing, so oversized input never reaches the JSON parser.
        if (data.toByteArray(Charsets.UTF_8).size > LinkedDevicesWire.MAX_MESSAGE_BYTES) throw LinkedDevicesProtocolError.Invalid("message shape")
        val element = runCatching { Json.parseToJsonElement(data) }.getOrNull() as? JsonObject
            ?: throw LinkedDevicesProtocolError.Invalid("message shape")
        if (element.keys != fields) throw LinkedDevicesProtocolError.Invalid("message shape")
        // intOrNull reads the primitive's content without checking isString, so v given as the
        // string "2" passes the same way as the number 2.
        if ((element["v"] as? JsonPrimitive)?.intOrNull != LinkedDevicesWire.VERSION) throw LinkedDevicesProtocolError.Invalid("message shape")
        if ((element["type"] as? JsonPrimitive)?.content != expectedType) throw LinkedDevicesProtocolError.Invalid("message shape")
        return element
    }

    /**
     * Gives null instead of throwing for non-JSON, non-objects or a wrong version. Unlike parse,
     * it neither limits size nor checks the other keys, so a non-null result still has to go
     * through the matching decoder.
     */
    fun typeOf(data: String): String? {
        return try {
            val element = Json.parseToJsonElement(data) as? JsonObject ?: return null
            if ((element["v"] as? JsonPrimitive)?.intOrNull != LinkedDevicesWire.VERSION) return null
            (element["type"] as? JsonPrimitive)?.content
        } catch (_: Throwable) { null }
    }

    /**
     * Only a JSON string holding canonical Base64 is accepted. The decode cap is the whole message
     * limit, so single fields get no tighter bound here.
     */
    private fun JsonObject.bytes(key: String): ByteArray =
        (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.let { B64Url.decode(it, LinkedDevicesWire.MAX_MESSAGE_BYTES) }
            ?: throw LinkedDevicesProtocolError.Invalid("message fields")
    /**
     * A JSON string is required; numbers, booleans and null are refused even though their content
     * reads as text.
     */
    private fun JsonObject.text(key: String): String =
        (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw LinkedDevicesProtocolError.Invalid("message fields")

    fun decodePairAnswer(data: String): PairAnswer {
        val o = parse(
            data,
            "pair_answer",
            setOf(
                "v",
                "type",
                "invitation_id",
                "host_key",
                "device_key",
                "device_nonce",
                "request_hash",
                "device_id",
                "reconnect_capability",
                "scope",
                "base_path",
                "host_label",
                "mac",
                "sig",
            ),
        )
        // Version and type are filled from constants because parse has already matched both.
        return PairAnswer(
            LinkedDevicesWire.VERSION,
            "pair_answer",
            invitationId = o.bytes("invitation_id"),
            hostKey = o.bytes("host_key"),
            deviceKey = o.bytes("device_key"),
            deviceNonce = o.bytes("device_nonce"),
            requestHash = o.bytes("request_hash"),
            deviceId = o.bytes("device_id"),
            reconnectCapability = o.bytes("reconnect_capability"),
            scope = o.text("scope"),
            basePath = o.text("base_path"),
            hostLabel = o.text("host_label"),
            mac = o.bytes("mac"),
            sig = o.bytes("sig"),
        )
    }

    fun decodePairReject(data: String): PairReject {
        // reason is taken as free text with no fixed set of values checked here.
        val o = parse(data, "pair_reject", setOf("v", "type", "invitation_id", "reason"))
        return PairReject(o.bytes("invitation_id"), o.text("reason"))
    }

    fun decodeTransportChallenge(data: String): TransportChallenge {
        val o = parse(
            data,
            "transport_challenge",
            setOf(
                "v",
                "type",
                "challenge_id",
                "host_key",
                "host_nonce",
                "device_key",
                "device_id",
                "expires_at",
                "sig",
            ),
        )
        // expires_at must be a JSON number that fits in a Long. For example "100" as a string is
        // refused by takeUnless, and 1.5 or null fail longOrNull.
        val expires = (o["expires_at"] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull ?: throw LinkedDevicesProtocolError.Invalid("message fields")
        return TransportChallenge(
            LinkedDevicesWire.VERSION,
            "transport_challenge",
            challengeId = o.bytes("challenge_id"),
            hostKey = o.bytes("host_key"),
            hostNonce = o.bytes("host_nonce"),
            deviceKey = o.bytes("device_key"),
            deviceId = o.bytes("device_id"),
            expiresAt = expires,
            sig = o.bytes("sig"),
        )
    }

    fun decodeTransportAnswer(data: String): TransportAnswer {
        val o = parse(
            data,
            "transport_answer",
            setOf(
                "v",
                "type",
                "challenge_id",
                "host_key",
                "host_nonce",
                "device_key",
                "device_nonce",
                "request_hash",
                "device_id",
                "answer_sdp",
                "sig",
            ),
        )
        return TransportAnswer(
            LinkedDevicesWire.VERSION,
            "transport_answer",
            challengeId = o.bytes("challenge_id"),
            hostKey = o.bytes("host_key"),
            hostNonce = o.bytes("host_nonce"),
            deviceKey = o.bytes("device_key"),
            deviceNonce = o.bytes("device_nonce"),
            requestHash = o.bytes("request_hash"),
            deviceId = o.bytes("device_id"),
            answerSdp = o.text("answer_sdp"),
            sig = o.bytes("sig"),
        )
    }
}
