/*
 * Stores each emitted message-request contact list in the service's _messageRequests value,
 * replacing the prior list.
 */
package com.welvator.app

import com.welvator.core.service.ContactRecord
import kotlinx.coroutines.flow.FlowCollector

internal class MessageRequestsCollector(val service: AndroidWelvaTorService) : FlowCollector<List<ContactRecord>> {
    override suspend fun emit(value: List<ContactRecord>) {
        service._messageRequests.value = value
    }
}
