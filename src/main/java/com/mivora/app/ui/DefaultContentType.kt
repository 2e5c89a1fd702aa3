package com.mivora.app.ui

import com.mivora.app.model.AttentionItem

// Default content type for list items: none.
object DefaultContentType : (AttentionItem) -> Any? {
    /**
     * Returning null puts every item in one shared content type for reuse.
     */
    override fun invoke(item: AttentionItem): Any? = null
}
