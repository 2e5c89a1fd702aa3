package com.mivora.app.linked

/**
 * Constants of the v2 linked-device pairing wire format: version, domain
 * labels, field sizes and payload-size caps.
 */
object LinkedDevicesWire {
    const val VERSION = 2

    const val MAX_MESSAGE_BYTES = 256 * 1024
    /**
     * The frame cap is the message cap plus 512 bytes: 262144 + 512 = 262656.
     */
    const val MAX_BROKER_FRAME_BYTES = MAX_MESSAGE_BYTES + 512
    const val MAX_SDP_BYTES = 64 * 1024
    const val MAX_CAPABILITY_BYTES = 128
    const val MAX_LABEL_BYTES = 64
    const val MAX_LINK_BYTES = 4096
    const val NONCE_BYTES = 32
    const val KEY_BYTES = 32
    const val SECRET_BYTES = 32
    const val SIGNATURE_BYTES = 64
    const val INVITATION_ID_BYTES = 16
    const val DEVICE_ID_BYTES = 16

    /**
     * This is the first field of every transcript, so changing it breaks all existing signatures
     * and MACs.
     */
    const val DOMAIN = "term-llm/pairing/v2"
    const val MAC_KEY_LABEL = "term-llm/pairing/v2/mac-key"
}
