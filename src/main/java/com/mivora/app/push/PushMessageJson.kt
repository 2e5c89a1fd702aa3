package com.mivora.app.push

import kotlinx.serialization.json.Json

/** Encodes payloads, leaving out fields that hold their default values. */
object PushMessageJson {
    /**
     * Fields equal to their defaults are left out, so a reader has to supply the same defaults.
     */
    private val json = Json { encodeDefaults = false }

    fun encode(payload: PushPayload): String = json.encodeToString(PushPayload.serializer(), payload)
}
