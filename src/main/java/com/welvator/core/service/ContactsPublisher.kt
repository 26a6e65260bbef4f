/*
 * Mirrors each emitted list of stored contacts into the service's contacts state, converted to
 * ContactRecord in the same order.
 */
package com.welvator.core.service

import com.welvator.core.store.StoredContact

import kotlinx.coroutines.flow.FlowCollector

internal class ContactsPublisher(
    private val service: CoreMessagingService,
) : FlowCollector<List<StoredContact>> {
    override suspend fun emit(value: List<StoredContact>) {
        service._contacts.value = value.map { it.toContactRecord() }
    }
}
