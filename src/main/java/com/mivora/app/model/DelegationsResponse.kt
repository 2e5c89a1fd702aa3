/*
 * Serializable wrapper around a list of hub delegations.
 */
package com.mivora.app.model

import kotlinx.serialization.Serializable

/**
 * A missing delegations field decodes as an empty list.
 */
@Serializable
data class DelegationsResponse(
    val delegations: List<HubDelegation> = emptyList()
)
