/*
 * Declares the closed set of linked-devices failures as exceptions whose message is the text to
 * show the user. Fixed cases are singleton objects, while Rejected and Invalid are classes that
 * carry extra data.
 */
package com.mivora.app.linked

/**
 * Linked-devices user-visible errors, each with fixed app copy as its message.
 */
sealed class LinkedDevicesProtocolError(message: String) : Exception(message) {
    /** The pairing link failed parsing/validation. */
    object InvalidLink : LinkedDevicesProtocolError("This pairing link is not valid.")
    /**
     * BadMac and BadSignature share one message, so only the type tells them apart.
     */
    object BadMac : LinkedDevicesProtocolError("The host identity could not be authenticated. Pairing was stopped.")
    object BadSignature : LinkedDevicesProtocolError("The host identity could not be authenticated. Pairing was stopped.")
    object Expired : LinkedDevicesProtocolError("This invitation has expired. Create a new one on the host.")
    /**
     * The reason is stored on the instance but kept out of the message.
     */
    class Rejected(val reason: String) : LinkedDevicesProtocolError("The host did not approve this device.")
    object Revoked : LinkedDevicesProtocolError("Access was revoked or the shared target was reset.")
    /**
     * Unlike Rejected, the detail is put into the user-visible message.
     */
    class Invalid(val detail: String) : LinkedDevicesProtocolError("The host returned invalid Linked devices data ($detail).")
    object HostIdentityChanged : LinkedDevicesProtocolError("The host identity changed. The connection was stopped.")
}
