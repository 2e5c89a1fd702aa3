package com.mivora.app.chat

import android.Manifest
import android.webkit.PermissionRequest

/** Decides a page's microphone/camera request before any Android permission is asked. */
object MediaCapturePolicy {

    /** DENY refuses at once; PROMPT asks the user first; GRANT needs no question. */
    enum class Decision { DENY, GRANT, PROMPT }

    private val CAPTURE = setOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)

    /**
     * Denies an untrusted document, an origin other than the source's (a trailing "/" is
     * ignored: WebView reports "https://host/"), an empty request or any resource other than
     * audio/video capture. Every other request is put to the user.
     */
    fun decide(trusted: Boolean, requestOrigin: String, sourceOrigin: String, resources: List<String>): Decision {
        if (!trusted) return Decision.DENY
        val origin = requestOrigin.trimEnd('/')
        if (origin.isEmpty() || origin != sourceOrigin.trimEnd('/')) return Decision.DENY
        if (resources.isEmpty() || resources.any { it !in CAPTURE }) return Decision.DENY
        return Decision.PROMPT
    }

    /** The Android runtime permissions the requested capture resources need. */
    fun androidPermissions(resources: List<String>): List<String> = resources.mapNotNull {
        when (it) {
            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
            else -> null
        }
    }.distinct()
}
