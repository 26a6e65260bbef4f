/*
 * Forwards one contact's message flow, keyed by a ContactId built from the string, into this
 * collector.
 */
package com.welvator.app

import com.welvator.core.service.ChatMessage
import com.welvator.core.service.ContactId
import com.welvator.core.service.CoreMessagingService
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Emits an empty list while no service is bound.
internal suspend fun FlowCollector<List<ChatMessage>>.emitContactMessages(service: CoreMessagingService?, contactId: String) {
    val delegate = service?.observeMessages(ContactId(contactId)) ?: flowOf(emptyList())
    // Suspends until the delegate completes; without a service, the single empty list finishes
    // immediately.
    emitAll(delegate)
}
