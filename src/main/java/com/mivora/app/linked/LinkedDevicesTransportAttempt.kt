/*
 * Runs the device side of one stable-transport authorization. The constructor checks a host
 * challenge against the stored credential and verifies its signature. It then builds and signs a
 * TransportRequest and keeps the hash of that request's transcript. verify is called later with
 * the host's answer. The answer must echo the request's identifiers, nonces and hash, and carry a
 * valid host signature, before its SDP is returned. The companion's hello builds a signed
 * TransportHello from the credential alone. Every failed check throws a
 * LinkedDevicesProtocolError, so a constructed instance always holds a signed request and its
 * hash.
 */
package com.mivora.app.linked

/**
 * One stable-transport authorization attempt: signs a transport request for a
 * verified host challenge and checks the host's answer in [verify].
 */
class LinkedDevicesTransportAttempt(
    challenge: TransportChallenge,
    credential: LinkedDevicesCredential,
    offerSdp: String,
    nowSeconds: Long = System.currentTimeMillis() / 1000,
    nonce: ByteArray? = null,
) {
    /**
     * Captured at construction, so verify checks the answer against the same host key the
     * challenge was matched to.
     */
    private val hostKey = credential.hostKey
    val request: TransportRequest
    /**
     * SHA-256 of the request transcript without its signature. The host's answer must echo it.
     */
    val requestHash: ByteArray

    init {
        // A wrong version, a wrong type or a different host key are all reported as a host
        // identity change.
        if (
            challenge.v != LinkedDevicesWire.VERSION ||
            challenge.type != "transport_challenge" ||
            !challenge.hostKey.contentEquals(credential.hostKey)
        ) {
            throw LinkedDevicesProtocolError.HostIdentityChanged
        }
        // A missing or wrong-length device id leaves this null, and the next check rejects it.
        val deviceId = credential.deviceId
            ?.let { B64Url.decode(it, LinkedDevicesWire.DEVICE_ID_BYTES) }
            ?.takeIf { it.size == LinkedDevicesWire.DEVICE_ID_BYTES }
        val devicePublicKey = credential.devicePublicKey
        // The expiry test allows 29 seconds of slack. With expiresAt 1000, a nowSeconds of 1029
        // passes and 1030 is rejected.
        if (
            deviceId == null ||
            challenge.challengeId.size != LinkedDevicesWire.INVITATION_ID_BYTES ||
            challenge.hostNonce.size != LinkedDevicesWire.NONCE_BYTES ||
            !challenge.deviceKey.contentEquals(devicePublicKey) ||
            !challenge.deviceId.contentEquals(deviceId) ||
            nowSeconds - 30 >= challenge.expiresAt
        ) {
            throw LinkedDevicesProtocolError.Invalid("transport challenge")
        }
        // The signature is checked over a transcript rebuilt from the challenge's own fields. It
        // is only reached after those fields have passed the checks above.
        if (
            !LinkedDevicesCrypto.verify(
                challenge.sig,
                credential.hostKey,
                LinkedDevicesTranscript.transportChallenge(challenge),
            )
        ) {
            throw LinkedDevicesProtocolError.BadSignature
        }
        LinkedDevicesCrypto.fingerprint(offerSdp)
        // A supplied nonce is used as given, but it must still be NONCE_BYTES long.
        val deviceNonce = nonce ?: LinkedDevicesCrypto.random(LinkedDevicesWire.NONCE_BYTES)
        if (deviceNonce.size != LinkedDevicesWire.NONCE_BYTES) {
            throw LinkedDevicesProtocolError.Invalid("transport nonce")
        }
        // The placeholder signature is harmless because the transcript leaves sig out. The host
        // can rebuild the same bytes from the signed copy.
        val unsigned = TransportRequest(
            challengeId = challenge.challengeId,
            hostNonce = challenge.hostNonce,
            deviceKey = devicePublicKey,
            deviceNonce = deviceNonce,
            deviceId = deviceId,
            offerSdp = offerSdp,
            sig = ByteArray(0),
        )
        val transcript = LinkedDevicesTranscript.transportRequest(unsigned, credential.hostKey)
        request = unsigned.copy(
            sig = LinkedDevicesCrypto.sign(credential.deviceSeed, transcript),
        )
        // The hash is taken over the transcript rather than the signed message, so the host can
        // compute it from the request fields alone.
        requestHash = LinkedDevicesTranscript.hash(transcript)
    }

    /**
     * Returns the answer SDP only after the identity, binding and signature checks pass. Otherwise
     * it throws.
     */
    fun verify(answer: TransportAnswer): String {
        if (answer.v != LinkedDevicesWire.VERSION || answer.type != "transport_answer" || !answer.hostKey.contentEquals(hostKey)) {
            throw LinkedDevicesProtocolError.HostIdentityChanged
        }
        // Each echoed value must equal what this request sent. An answer made for a different
        // challenge, nonce or request fails here before its signature is checked.
        if (
            !answer.challengeId.contentEquals(request.challengeId) ||
            !answer.hostNonce.contentEquals(request.hostNonce) ||
            !answer.deviceKey.contentEquals(request.deviceKey) ||
            !answer.deviceNonce.contentEquals(request.deviceNonce) ||
            !answer.deviceId.contentEquals(request.deviceId) ||
            !answer.requestHash.contentEquals(requestHash)
        ) {
            throw LinkedDevicesProtocolError.Invalid("transport answer binding")
        }
        if (
            !LinkedDevicesCrypto.verify(
                answer.sig,
                hostKey,
                LinkedDevicesTranscript.transportAnswer(answer),
            )
        ) {
            throw LinkedDevicesProtocolError.BadSignature
        }
        LinkedDevicesCrypto.fingerprint(answer.answerSdp)
        return answer.answerSdp
    }

    companion object {
        /**
         * Requires a 16-byte device id, a reconnect capability of exactly NONCE_BYTES and a
         * 32-byte seed. No challenge or expiry is involved.
         */
        fun hello(
            credential: LinkedDevicesCredential,
            nonce: ByteArray? = null,
        ): TransportHello {
            val deviceId = credential.deviceId
                ?.let { B64Url.decode(it, LinkedDevicesWire.DEVICE_ID_BYTES) }
                ?.takeIf { it.size == LinkedDevicesWire.DEVICE_ID_BYTES }
            val capability = credential.reconnectCapability
                ?.takeIf { it.size == LinkedDevicesWire.NONCE_BYTES }
            if (
                deviceId == null ||
                capability == null ||
                credential.deviceSeed.size != LinkedDevicesWire.SECRET_BYTES
            ) {
                throw LinkedDevicesProtocolError.Invalid("transport credential")
            }
            val deviceNonce = nonce ?: LinkedDevicesCrypto.random(LinkedDevicesWire.NONCE_BYTES)
            if (deviceNonce.size != LinkedDevicesWire.NONCE_BYTES) {
                throw LinkedDevicesProtocolError.Invalid("transport nonce")
            }
            val unsigned = TransportHello(
                deviceKey = credential.devicePublicKey,
                deviceId = deviceId,
                reconnectCapability = capability,
                deviceNonce = deviceNonce,
                sig = ByteArray(0),
            )
            // The credential's host key is framed even though the hello does not carry it. The
            // signature therefore only verifies for that host.
            val transcript = LinkedDevicesTranscript.transportHello(unsigned, credential.hostKey)
            return unsigned.copy(
                sig = LinkedDevicesCrypto.sign(credential.deviceSeed, transcript),
            )
        }
    }
}
