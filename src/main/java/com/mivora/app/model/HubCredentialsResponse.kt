package com.mivora.app.model

import kotlinx.serialization.Serializable

/** Response shape listing registered credentials. */
@Serializable
data class HubCredentialsResponse(
    val credentials: List<HubCredential> = emptyList(),
)
