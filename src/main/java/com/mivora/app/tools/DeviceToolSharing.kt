package com.mivora.app.tools

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.io.readText
import kotlin.io.writeText

/**
 * Tracks the device-only client-tool state: a global opt-in flag plus the
 * set of connection ids the user has shared with.
 *
 * The global setting is OFF on a fresh install. A connection counts as shared
 * only while the global setting is ON and the connection id is in the set.
 *
 * Persistence: a JSON file at [file]; a missing or undecodable file reads as
 * the default state.
 */
class DeviceToolSharing(private val file: File) {

    /**
     * Unknown keys are ignored so a file with extra fields still decodes instead of falling back
     * to the default state. Defaults are written out, so the file always holds both fields.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @Serializable
    data class State(
        /** Global opt-in — OFF by default. */
        val enabled: Boolean = false,
        /** Connection ids the user has shared with. */
        val sources: Set<String> = emptySet(),
    )

    fun state(): State {
        if (!file.exists()) return State()
        /**
         * A failed read propagates. Only a decode failure below falls back to the default state.
         */
        val text = file.readText()
        return try {
            json.decodeFromString<State>(text)
        } catch (e: Exception) {
            State()
        }
    }

    /** Whether the global device-only setting is ON. */
    fun isGloballyEnabled(): Boolean = state().enabled

    /** Is the global setting ON and has the user shared with [connectionId]? */
    fun isShared(connectionId: String): Boolean {
        val current = state()
        return current.enabled && connectionId in current.sources
    }

    fun grantedSources(): Set<String> = state().sources

    fun setEnabled(enabled: Boolean) = write(state().copy(enabled = enabled))
    /**
     * Granting an id that is already in the set writes back an unchanged set.
     */
    fun grant(connectionId: String) = state().let { s ->
        write(s.copy(sources = s.sources + connectionId))
    }
    fun revoke(connectionId: String) = state().let { s ->
        write(s.copy(sources = s.sources - connectionId))
    }
    fun forget(connectionId: String) = revoke(connectionId)

    private fun write(next: State) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(next))
    }
}
