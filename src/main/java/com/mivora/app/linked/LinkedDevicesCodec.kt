package com.mivora.app.linked

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

object LinkedDevicesCodec {
    private val json = Json { encodeDefaults = true }

    /**
     * linkedMapOf keeps insertion order, so keys are written in the order the pairs are listed.
     */
    private fun obj(vararg pairs: Pair<String, JsonElement>): String =
        json.encodeToString(JsonObject.serializer(), JsonObject(linkedMapOf(*pairs)))

    /**
     * Byte fields travel as unpadded base64url strings, the only form B64Url.decode accepts back.
     */
    private fun JsonPrimitive(value: ByteArray) = kotlinx.serialization.json.JsonPrimitive(B64Url.encode(value))
    private fun JsonPrimitive(value: String) = kotlinx.serialization.json.JsonPrimitive(value)
    private fun JsonPrimitive(value: Long) = kotlinx.serialization.json.JsonPrimitive(value)

    /**
     * Every outgoing message passes through check, so an oversized message throws instead of being
     * returned.
     */
    fun encode(r: PairRequest) = check(obj(
            "v" to JsonPrimitive(2), "type" to JsonPrimitive("pair_request"),
            "invitation_id" to JsonPrimitive(r.invitationId), "device_key" to JsonPrimitive(r.deviceKey),
            "device_nonce" to JsonPrimitive(r.deviceNonce), "device_name" to JsonPrimitive(r.deviceName),
            "mac" to JsonPrimitive(r.mac), "sig" to JsonPrimitive(r.sig),
        ))

    fun encode(h: TransportHello) = check(obj(
            "v" to JsonPrimitive(2), "type" to JsonPrimitive("transport_hello"),
            "device_key" to JsonPrimitive(h.deviceKey), "device_id" to JsonPrimitive(h.deviceId),
            "reconnect_capability" to JsonPrimitive(h.reconnectCapability),
            "device_nonce" to JsonPrimitive(h.deviceNonce), "sig" to JsonPrimitive(h.sig),
        ))

    fun encode(r: TransportRequest) = check(obj(
            "v" to JsonPrimitive(2), "type" to JsonPrimitive("transport_request"),
            "challenge_id" to JsonPrimitive(r.challengeId), "host_nonce" to JsonPrimitive(r.hostNonce),
            "device_key" to JsonPrimitive(r.deviceKey), "device_nonce" to JsonPrimitive(r.deviceNonce),
            "device_id" to JsonPrimitive(r.deviceId), "offer_sdp" to JsonPrimitive(r.offerSdp),
            "sig" to JsonPrimitive(r.sig),
        ))

    /**
     * The limit is 262144 UTF-8 bytes (256 KiB), not characters. Multi-byte text reaches it with
     * fewer characters.
     */
    private fun check(value: String): String {
        if (value.toByteArray(Charsets.UTF_8).size > 262144) throw LinkedDevicesProtocolError.Invalid("message size")
        return value
    }

    /**
     * The size is checked before parsing, so oversized input is never parsed. Any shape failure
     * raises the same "message shape" error.
     */
    fun parse(data: String, expectedType: String, fields: Set<String>): JsonObject {
        if (data.toByteArray(Charsets.UTF_8).size > 262144) throw LinkedDevicesProtocolError.Invalid("message shape")
        val element = runCatching { Json.parseToJsonElement(data) }.getOrNull() as? JsonObject
            ?: throw LinkedDevicesProtocolError.Invalid("message shape")
        // The key set must match exactly. A missing field and an unexpected extra field are both
        // rejected.
        if (element.keys != fields) throw LinkedDevicesProtocolError.Invalid("message shape")
        if ((element["v"] as? kotlinx.serialization.json.JsonPrimitive)?.intOrNull != 2) throw LinkedDevicesProtocolError.Invalid("message shape")
        if ((element["type"] as? kotlinx.serialization.json.JsonPrimitive)?.content != expectedType) throw LinkedDevicesProtocolError.Invalid("message shape")
        return element
    }

    /**
     * This never throws and returns null on any problem. It does no size or key-set check, and
     * parse must still validate the message.
     */
    fun typeOf(data: String): String? {
        return try {
            val element = Json.parseToJsonElement(data) as? JsonObject ?: return null
            // Safe casts are used here because jsonPrimitive would throw on an object or array.
            if ((element["v"] as? kotlinx.serialization.json.JsonPrimitive)?.intOrNull != 2) return null
            (element["type"] as? kotlinx.serialization.json.JsonPrimitive)?.content
        } catch (_: Throwable) { null }
    }

    /**
     * A field that is missing, not canonical base64url, empty, or over 262144 bytes raises
     * "message fields".
     */
    private fun JsonObject.bytes(key: String): ByteArray =
        (get(key) as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content
            ?.let { B64Url.decode(it, 262144) }
            ?: throw LinkedDevicesProtocolError.Invalid("message fields")
    /**
     * The value must be a JSON string. Numbers, booleans and null are rejected, not turned into
     * text.
     */
    private fun JsonObject.text(key: String): String =
        (get(key) as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content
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
        // The version and type are constants here because parse has already required v == 2 and
        // this type.
        return PairAnswer(
            2,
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
        // expires_at must be a number that fits in a Long. Otherwise decoding fails with "message
        // fields".
        val expires = (o["expires_at"] as? kotlinx.serialization.json.JsonPrimitive)?.takeUnless { it.isString }?.longOrNull ?: throw LinkedDevicesProtocolError.Invalid("message fields")
        return TransportChallenge(
            2,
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
            2,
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
