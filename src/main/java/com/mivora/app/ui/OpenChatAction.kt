package com.mivora.app.ui

import com.mivora.app.model.AttentionItem

/** Open the chat an alert links to, by its connection id and resume path. */
internal class OpenChatAction(
    private val onOpenChat: (String, String) -> Unit,
    private val item: AttentionItem,
) : () -> Unit {
    /**
     * Both arguments are Strings, so swapping id and path would still compile.
     */
    override fun invoke() { item.resumePath?.let { onOpenChat(item.connectionId, it) } }
}
