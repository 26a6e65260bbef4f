package com.welvator.core.transport

import com.welvator.core.service.InternetMode

/**
 * Immutable subscription configuration for the Nostr transport.
 */
data class NostrSubscriptionConfig(
    val mode: InternetMode = InternetMode.OFF,
    val relayUrls: List<String> = emptyList(),
    /** Private mailbox tags owned by this node. */
    val ownMailboxTags: Set<String> = emptySet(),
)
