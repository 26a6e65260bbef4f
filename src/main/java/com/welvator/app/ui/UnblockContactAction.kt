package com.welvator.app.ui

import com.welvator.core.service.MessagingService
import com.welvator.core.service.ContactId

internal suspend fun unblockContactAction(
    service: MessagingService,
    contactId: String,
) {
    // The contact id is wrapped as a ContactId; no snackbar is shown.
    service.unblockContact(ContactId(contactId))
}
