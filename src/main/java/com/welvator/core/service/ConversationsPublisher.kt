/*
 * Publishes each emitted list of conversation summaries unchanged into the service's conversations
 * state.
 */
package com.welvator.core.service

import kotlinx.coroutines.flow.FlowCollector

internal class ConversationsPublisher(
    private val service: CoreMessagingService,
) : FlowCollector<List<ConversationSummary>> {
    override suspend fun emit(value: List<ConversationSummary>) {
        service._conversations.value = value
    }
}
