/*
 * Hub security snapshot for kotlinx.serialization; the defaults let absent JSON keys decode as
 * empty, null, false or zero.
 */
package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HubSecurityState(
    val administrator: String = "",
    val session: HubSessionInfo? = null,
    @SerialName("recently_authenticated") val recentlyAuthenticated: Boolean = false,
    @SerialName("active_sessions") val activeSessions: Int = 0,
)
