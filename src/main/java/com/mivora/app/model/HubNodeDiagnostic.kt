/*
 * Models one diagnostic as severity, code and message strings.
 */
package com.mivora.app.model

import kotlinx.serialization.Serializable

/**
 * Empty defaults let decoding accept input lacking any field.
 */
@Serializable
data class HubNodeDiagnostic(
    val severity: String = "",
    val code: String = "",
    val message: String = ""
)
