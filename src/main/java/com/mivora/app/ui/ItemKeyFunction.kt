package com.mivora.app.ui

import com.mivora.app.model.AttentionItem

// Maps a list index to the key of the item at that index.
class ItemKeyFunction(
    private val key: (AttentionItem) -> Any,
    private val items: List<AttentionItem>
) : (Int) -> Any {
    /**
     * The index must be within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
