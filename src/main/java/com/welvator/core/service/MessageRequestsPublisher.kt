/*
 * Mirrors each emitted list of stored contacts into the service's message-requests state as
 * ContactRecord values, replacing the previous value.
 */
package com.welvator.core.service

import com.welvator.core.store.StoredContact

import kotlinx.coroutines.flow.FlowCollector

internal class MessageRequestsPublisher(
    private val service: CoreMessagingService,
) : FlowCollector<List<StoredContact>> {
    override suspend fun emit(value: List<StoredContact>) {
        service._messageRequests.value = value.map { it.toContactRecord() }
    }
}
