/*
 * Passes the user's accept-or-reject decision on a contact's changed key to the service, by
 * contact id.
 */
package com.welvator.app.ui

import com.welvator.core.service.ContactRecord
import com.welvator.core.service.MessagingService

internal suspend fun activeChatAcknowledgeKeyChange(
    service: MessagingService,
    contact: ContactRecord,
    accept: Boolean,
) {
    service.acknowledgeKeyChange(contact.id, accept)
}
