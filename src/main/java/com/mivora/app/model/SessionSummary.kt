/*
 * Immutable value for one session's listing and status fields.
 */
package com.mivora.app.model

/**
 * Only pinOrder has a default, so all other fields must be passed.
 */
data class SessionSummary(
    val id: String,
    val number: Long?,
    val title: String,
    val projectName: String?,
    val resumePath: String?,
    val activeRun: Boolean,
    val inputRequired: Boolean,
    val unseen: Boolean,
    val pinned: Boolean,
    val pinOrder: Long? = null,
    val lastMessageAt: Long?,
    val messageCount: Int?,
)
