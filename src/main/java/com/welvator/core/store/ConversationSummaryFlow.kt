package com.welvator.core.store

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Returns a reactive query that observes the most recent message per conversation,
 * sorted newest-first (feed order) — i.e. the conversations list.
 *
 * Messages are grouped by [StoredMessage.conversationPeerEd25519Pk].
 *
 * ## Request exclusion
 *
 * Message request conversations are excluded from the list.
 * They surface only via [MessageRequestFlow].
 */
class ConversationSummaryFlow(
    private val source: Flow<List<StoredMessage>>,
) : Flow<List<StoredMessage>> {
    /**
     * Every source emission yields the whole conversation list again, one latest message per peer,
     * not just the conversations that changed.
     */
    override suspend fun collect(collector: FlowCollector<List<StoredMessage>>) =
        source.collect(ConversationSummaryFlowCollector(collector))
}
