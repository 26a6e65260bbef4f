/*
 * Mirrors core contacts into the service; it returns only by throwing, for example on
 * cancellation.
 */
package com.welvator.app

import com.welvator.core.service.CoreMessagingService

internal suspend fun AndroidWelvaTorService.forwardContacts(core: CoreMessagingService): Nothing {
    core.contacts.collect(ContactsCollector(this))
}
