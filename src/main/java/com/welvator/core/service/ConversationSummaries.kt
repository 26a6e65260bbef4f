/*
 * Builds one conversation summary per non-blocked contact from its latest message and its unread
 * and pending counts, newest activity first.
 */
package com.welvator.core.service

import com.welvator.core.store.Bytes
import com.welvator.core.store.ContactTrustState
import com.welvator.core.store.StoredContact
import com.welvator.core.store.StoredMessage

internal fun summarizeConversations(
    allContacts: List<StoredContact>,
    latestMsgs: List<StoredMessage>,
    unreads: Map<Bytes, Int>,
    pendings: Map<Bytes, Int>
): List<ConversationSummary> {
    // If two messages share a peer key, the later one in the list becomes the map entry.
    val latestMsgMap = latestMsgs.associateBy { it.conversationPeerEd25519Pk }
    // A contact with no message gets a null preview and activity, so it sorts as if at time 0.
    return allContacts
        .filter { it.trustState != ContactTrustState.BLOCKED }
        .map { contact ->
            ConversationSummary(
                contact = contact.toContactRecord(),
                lastMessagePreview = latestMsgMap[contact.ed25519Pk]?.text,
                lastActivityEpochMillis = latestMsgMap[contact.ed25519Pk]?.timestamps?.createdAtMs,
                unreadCount = unreads[contact.ed25519Pk] ?: 0,
                pendingOutboundCount = pendings[contact.ed25519Pk] ?: 0,
            )
        }
        .sortedByDescending { it.lastActivityEpochMillis ?: 0L }
}
