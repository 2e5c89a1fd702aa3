package com.mivora.app.ui

import com.mivora.app.model.AttentionItem

/** Mark one alert as seen. */
internal class MarkSeenAction(
    private val vm: AppViewModel,
    private val item: AttentionItem,
) : () -> Unit {
    /**
     * Always acts on the item given at construction, whenever it is invoked.
     */
    override fun invoke() = vm.markSeen(item)
}
