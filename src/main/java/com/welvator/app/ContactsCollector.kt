/*
 * Stores each collected contact list in the service's _contacts value, so the latest emission
 * replaces the previous one.
 */
package com.welvator.app

import com.welvator.core.service.ContactRecord
import kotlinx.coroutines.flow.FlowCollector

internal class ContactsCollector(val service: AndroidWelvaTorService) : FlowCollector<List<ContactRecord>> {
    override suspend fun emit(value: List<ContactRecord>) {
        service._contacts.value = value
    }
}
