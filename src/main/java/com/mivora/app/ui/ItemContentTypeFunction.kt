package com.mivora.app.ui

import com.mivora.app.model.AttentionItem

// Maps a list index to the content type of the item at that index.
class ItemContentTypeFunction(
    private val contentType: (AttentionItem) -> Any?,
    private val items: List<AttentionItem>
) : (Int) -> Any? {
    /**
     * items must be the list being displayed. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
