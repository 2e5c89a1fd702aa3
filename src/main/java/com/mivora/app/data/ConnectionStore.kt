/*
 * Persists a ConnectionCatalog as pretty-printed JSON in the app's private files directory, where
 * load decodes the whole file and save overwrites it completely.
 */
package com.mivora.app.data

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

class ConnectionStore(context: Context) {
    private val file = File(context.filesDir, "connections.json")
    private val json = Json {
        // Keys that the data classes do not declare are skipped, so decoding does not fail on
        // them.
        ignoreUnknownKeys = true
        prettyPrint = true
        // Fields still at their default values are written out too, so every field appears in the
        // saved file.
        encodeDefaults = true
    }

    // A missing or unreadable file yields an empty catalog.
    fun load(): ConnectionCatalog =
        try {
            if (file.exists()) json.decodeFromString(ConnectionCatalog.serializer(), file.readText())
            else ConnectionCatalog()
        } catch (e: Exception) {
            ConnectionCatalog()
        }

    fun save(catalog: ConnectionCatalog) {
        file.writeText(json.encodeToString(ConnectionCatalog.serializer(), catalog))
    }
}
