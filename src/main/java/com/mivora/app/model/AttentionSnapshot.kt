/*
 * Groups attention items with their counts, and every field defaults to empty or zero.
 */
package com.mivora.app.model

data class AttentionSnapshot(
    val items: List<AttentionItem> = emptyList(),
    val running: Int = 0,
    val inputRequired: Int = 0,
    val unseen: Int = 0,
    val hasMore: Boolean = false,
) {
    /**
     * The badge leaves out running, so 2 input-required plus 3 unseen gives 5.
     */
    val badge: Int get() = inputRequired + unseen
}
