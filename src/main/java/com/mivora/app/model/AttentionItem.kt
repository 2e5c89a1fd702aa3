/*
 * Holds one attention entry for a session on a connection, and derives whether it can be
 * acknowledged.
 */
package com.mivora.app.model

data class AttentionItem(
    val connectionId: String,
    val connectionName: String,
    val nodeId: String?,
    val nodeName: String,
    val sessionId: String,
    val sessionNumber: Long?,
    val storeInstanceId: String?,
    val title: String,
    val outcome: String?,
    val kind: String,
    val attentionSeq: Int,
    val resumePath: String?,
    val pendingInteractionCount: Int = 0
) {
    /**
     * True only with a non-empty storeInstanceId and a positive attentionSeq, so an attentionSeq
     * of 0 with a store id still gives false.
     */
    val canAcknowledge: Boolean
        get() = !storeInstanceId.isNullOrEmpty() && attentionSeq > 0
}
