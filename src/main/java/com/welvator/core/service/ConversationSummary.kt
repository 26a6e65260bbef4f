/*
 * Holds one conversation row: the contact, last message preview and time, and unread and pending
 * counts; construction rejects negative counts.
 */
package com.welvator.core.service

data class ConversationSummary(
    val contact: ContactRecord,
    val lastMessagePreview: String?,
    val lastActivityEpochMillis: Long?,
    val unreadCount: Int,
    val pendingOutboundCount: Int,
) {
    init {
        require(unreadCount >= 0) { "unreadCount must be non-negative" }
        require(pendingOutboundCount >= 0) { "pendingOutboundCount must be non-negative" }
    }
}
