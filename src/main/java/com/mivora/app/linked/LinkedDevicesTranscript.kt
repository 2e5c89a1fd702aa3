/*
 * Builds the length-prefixed byte transcripts that pairing and transport messages are signed,
 * verified, hashed or MACed over, and derives the six-digit pairing code. build writes the domain,
 * then the label, then each field through field, so each message function only picks a label and
 * an ordered field list. Reordering, adding or dropping a field changes every signature and hash
 * made over that message. mac keys an HMAC with a key derived from the secret by macKey, and sas
 * MACs its own "pair-sas" transcript and reduces four bytes of the result to decimal digits.
 */
package com.mivora.app.linked

import java.io.ByteArrayOutputStream

/**
 * Transcript framing for the pairing and transport handshakes: the domain,
 * a label, then each field as a 4-byte big-endian length followed by its bytes.
 */
object LinkedDevicesTranscript {
    /**
     * Writes the length high byte first. An empty array still writes four zero bytes, so empty
     * fields keep their slot and cannot merge with a neighbour.
     */
    private fun field(out: ByteArrayOutputStream, bytes: ByteArray) {
        out.write((bytes.size ushr 24) and 0xFF)
        out.write((bytes.size ushr 16) and 0xFF)
        out.write((bytes.size ushr 8) and 0xFF)
        out.write(bytes.size and 0xFF)
        out.write(bytes)
    }

    /**
     * Signer and verifier must pass the same fields in the same order. The label keeps two message
     * types with equal fields from producing the same bytes.
     */
    fun build(label: String, fields: List<ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        field(out, LinkedDevicesWire.DOMAIN.toByteArray())
        field(out, label.toByteArray())
        for (f in fields) {
            field(out, f)
        }
        return out.toByteArray()
    }

    /**
     * Derives the key as an HMAC of the fixed label under the secret, so transcripts are never
     * MACed directly under the raw secret.
     */
    fun macKey(secret: ByteArray): ByteArray =
        LinkedDevicesCrypto.hmac(secret, LinkedDevicesWire.MAC_KEY_LABEL.toByteArray())

    fun mac(secret: ByteArray, transcript: ByteArray): ByteArray =
        LinkedDevicesCrypto.hmac(macKey(secret), transcript)

    fun hash(transcript: ByteArray): ByteArray = LinkedDevicesCrypto.sha256(transcript)

    /**
     * The host key is a parameter rather than a request field, yet it is still framed. The request
     * is therefore bound to the host the device expects.
     */
    fun pairRequest(r: PairRequest, hostKey: ByteArray): ByteArray = build(
        "pair-request",
        listOf(
            "device".toByteArray(),
            r.invitationId,
            hostKey,
            r.deviceKey,
            r.deviceNonce,
            r.deviceName.toByteArray(),
        ),
    )

    fun pairAnswer(a: PairAnswer): ByteArray = build(
        "pair-answer",
        listOf(
            "host".toByteArray(),
            a.invitationId,
            a.hostKey,
            a.deviceKey,
            a.deviceNonce,
            a.requestHash,
            a.deviceId,
            a.reconnectCapability,
            a.scope.toByteArray(),
            a.basePath.toByteArray(),
            a.hostLabel.toByteArray(),
        ),
    )

    fun transportHello(h: TransportHello, hostKey: ByteArray): ByteArray = build(
        "transport-hello",
        listOf(
            "device".toByteArray(),
            hostKey,
            h.deviceKey,
            h.deviceId,
            h.reconnectCapability,
            h.deviceNonce,
        ),
    )

    /**
     * expiresAt is framed as its decimal text: 1700 becomes the four bytes of "1700", not a
     * fixed-width integer.
     */
    fun transportChallenge(c: TransportChallenge): ByteArray = build(
        "transport-challenge",
        listOf(
            "host".toByteArray(),
            c.challengeId,
            c.hostKey,
            c.hostNonce,
            c.deviceKey,
            c.deviceId,
            c.expiresAt.toString().toByteArray(),
        ),
    )

    fun transportRequest(r: TransportRequest, hostKey: ByteArray): ByteArray = build(
        "transport-request",
        listOf(
            "device".toByteArray(),
            r.challengeId,
            hostKey,
            r.hostNonce,
            r.deviceKey,
            r.deviceNonce,
            r.deviceId,
            r.offerSdp.toByteArray(),
        ),
    )

    fun transportAnswer(a: TransportAnswer): ByteArray = build(
        "transport-answer",
        listOf(
            "host".toByteArray(),
            a.challengeId,
            a.hostKey,
            a.hostNonce,
            a.deviceKey,
            a.deviceNonce,
            a.requestHash,
            a.deviceId,
            a.answerSdp.toByteArray(),
        ),
    )

    fun sas(
        secret: ByteArray,
        invitationId: ByteArray,
        hostKey: ByteArray,
        deviceKey: ByteArray,
    ): String {
        // Rejects wrong-sized inputs, so a code is only produced from a 32-byte secret, two
        // 32-byte keys and a 16-byte invitation id.
        if (
            secret.size != LinkedDevicesWire.SECRET_BYTES ||
            invitationId.size != LinkedDevicesWire.INVITATION_ID_BYTES ||
            hostKey.size != LinkedDevicesWire.KEY_BYTES ||
            deviceKey.size != LinkedDevicesWire.KEY_BYTES
        ) {
            throw LinkedDevicesProtocolError.Invalid("SAS inputs")
        }
        val mac = mac(
            secret,
            build("pair-sas", listOf(invitationId, hostKey, deviceKey)),
        )
        // Reads the first four MAC bytes as an unsigned big-endian number. The 0xFF mask stops
        // negative bytes from sign-extending. For example, bytes 00 01 00 00 give 65536.
        val value = (0..3).fold(0L) { acc, i ->
            (acc shl 8) or (mac[i].toLong() and 0xFF)
        }
        // Keeps the low six decimal digits and zero-pads them, so 65536 becomes "065536".
        return "%06d".format(value % 1_000_000L)
    }
}
