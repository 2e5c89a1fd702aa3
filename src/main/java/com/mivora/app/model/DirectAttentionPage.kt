package com.mivora.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of direct attention items.
 *
 * [protocolVersion] is optional and stays null when it is absent.
 */
@Serializable
data class DirectAttentionPage(
    @SerialName("protocol_version") val protocolVersion: Int? = null,
    @SerialName("store_instance_id") val storeInstanceId: String = "",
    @SerialName("snapshot_version") val snapshotVersion: Long? = null,
    val items: List<DirectAttentionItem> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
    @SerialName("has_more") val hasMore: Boolean = false
)
