/*
 * Narrows a flow of per-contact message maps to a single contact's list, wrapping each collector
 * in ContactMessagesCollector so every upstream map produces one emission.
 */
package com.welvator.app.fake

import com.welvator.core.service.ChatMessage
import com.welvator.core.service.ContactId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ContactMessagesFlow(
    private val upstream: Flow<Map<ContactId, List<ChatMessage>>>,
    private val contactId: ContactId,
) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        upstream.collect(ContactMessagesCollector(collector, contactId))
    }
}
