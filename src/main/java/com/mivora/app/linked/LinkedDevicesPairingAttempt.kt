/*
 * Builds one signed pairing request for a device and later checks the host's answer to it,
 * producing the credential to store. The constructor fixes request, requestHash and sas, and
 * verify compares the answer against them. The link's pairing secret keys the MACs on both sides,
 * and Ed25519 signatures bind each side to its key.
 */
package com.mivora.app.linked

class LinkedDevicesPairingAttempt(
    val link: LinkedDevicesPairingLink,
    credential: LinkedDevicesCredential,
    deviceName: String,
    nowSeconds: Long = System.currentTimeMillis() / 1000,
    nonce: ByteArray? = null,
) {
    private val deviceSeed = credential.deviceSeed
    val request: PairRequest
    val requestHash: ByteArray
    val sas: String

    init {
        // Expiry and the device label are checked before any key material is used, so a stale link
        // fails with Expired.
        if (link.isExpired(nowSeconds)) throw LinkedDevicesProtocolError.Expired
        LinkedDevicesPairingLink.validateLabel(deviceName)
        if (!credential.hostKey.contentEquals(link.hostKey) || credential.deviceSeed.size != LinkedDevicesWire.SECRET_BYTES) {
            throw LinkedDevicesProtocolError.Invalid("device identity")
        }
        // A caller-supplied nonce makes the request reproducible; otherwise a random one is drawn.
        // Either way it must be exactly NONCE_BYTES long.
        val deviceNonce = nonce ?: LinkedDevicesCrypto.random(LinkedDevicesWire.NONCE_BYTES)
        if (deviceNonce.size != LinkedDevicesWire.NONCE_BYTES) throw LinkedDevicesProtocolError.Invalid("device nonce")
        val publicKey = credential.devicePublicKey
        // The MAC and signature start empty because both are computed over this unsigned request's
        // transcript and copied in afterwards.
        val unsigned = PairRequest(
            invitationId = link.invitationId,
            deviceKey = publicKey,
            deviceNonce = deviceNonce,
            deviceName = deviceName,
            mac = ByteArray(0),
            sig = ByteArray(0),
        )
        val transcript = LinkedDevicesTranscript.pairRequest(unsigned, link.hostKey)
        request = unsigned.copy(
            mac = LinkedDevicesTranscript.mac(link.pairingSecret, transcript),
            sig = LinkedDevicesCrypto.sign(deviceSeed, transcript),
        )
        requestHash = LinkedDevicesTranscript.hash(transcript)
        // The SAS comes from the pairing secret, the invitation, the host key and this device's
        // public key; the nonce and the device name do not enter it.
        sas = LinkedDevicesTranscript.sas(link.pairingSecret, link.invitationId, link.hostKey, publicKey)
    }

    /** Checks the host's pair answer against this request and returns the resulting credential. */
    fun verify(answer: PairAnswer, nowSeconds: Long = System.currentTimeMillis() / 1000): LinkedDevicesCredential {
        // A wrong version, type or host key is reported as HostIdentityChanged rather than as
        // Invalid.
        if (answer.v != LinkedDevicesWire.VERSION || answer.type != "pair_answer" ||
            !answer.hostKey.contentEquals(link.hostKey)) {
            throw LinkedDevicesProtocolError.HostIdentityChanged
        }
        // The answer must echo this request's invitation, device key, nonce and transcript hash,
        // and must carry correctly sized IDs, the web-v1 scope and a valid base path.
        if (!answer.invitationId.contentEquals(request.invitationId) ||
            !answer.deviceKey.contentEquals(request.deviceKey) ||
            !answer.deviceNonce.contentEquals(request.deviceNonce) ||
            !answer.requestHash.contentEquals(requestHash) ||
            answer.deviceId.size != LinkedDevicesWire.DEVICE_ID_BYTES || answer.reconnectCapability.size != LinkedDevicesWire.NONCE_BYTES ||
            answer.scope != "web-v1" ||
            !LinkedDevicesCrypto.validBasePath(answer.basePath)) {
            throw LinkedDevicesProtocolError.Invalid("pair answer binding")
        }
        if (answer.hostLabel.isNotEmpty()) LinkedDevicesPairingLink.validateLabel(answer.hostLabel)
        val transcript = LinkedDevicesTranscript.pairAnswer(answer)
        // The MAC is compared in constant time and checked before the signature; both cover the
        // same answer transcript.
        if (!LinkedDevicesCrypto.constantTimeEqual(
                answer.mac,
                LinkedDevicesTranscript.mac(link.pairingSecret, transcript),
            )) {
            throw LinkedDevicesProtocolError.BadMac
        }
        if (!LinkedDevicesCrypto.verify(answer.sig, link.hostKey, transcript)) {
            throw LinkedDevicesProtocolError.BadSignature
        }
        // An empty host label in the answer falls back to the label from the link.
        return LinkedDevicesCredential(
            hostKey = link.hostKey,
            deviceSeed = deviceSeed,
            deviceId = B64Url.encode(answer.deviceId),
            reconnectCapability = answer.reconnectCapability,
            brokerUrl = link.broker,
            scope = answer.scope,
            basePath = answer.basePath,
            hostLabel = answer.hostLabel.ifEmpty { link.hostLabel },
            pairedAtSeconds = nowSeconds,
        )
    }
}
