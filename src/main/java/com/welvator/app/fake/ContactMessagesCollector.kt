package com.welvator.app.fake

import com.welvator.core.service.ChatMessage
import com.welvator.core.service.ContactId
import kotlinx.coroutines.flow.FlowCollector

// Forwards only the messages of one contact, or an empty list when it has none.
internal class ContactMessagesCollector(
    private val downstream: FlowCollector<List<ChatMessage>>,
    private val contactId: ContactId,
) : FlowCollector<Map<ContactId, List<ChatMessage>>> {
    /**
     * Emits once per upstream map, even when this contact's list has not changed.
     */
    override suspend fun emit(value: Map<ContactId, List<ChatMessage>>) {
        downstream.emit(value[contactId].orEmpty())
    }
}
