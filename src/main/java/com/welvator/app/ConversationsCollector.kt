/*
 * Writes each collected conversation summary list into the service's _conversations value,
 * overwriting the previous list.
 */
package com.welvator.app

import com.welvator.core.service.ConversationSummary
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationsCollector(val service: AndroidWelvaTorService) : FlowCollector<List<ConversationSummary>> {
    override suspend fun emit(value: List<ConversationSummary>) {
        service._conversations.value = value
    }
}
