package com.welvator.app.ui

import com.welvator.core.service.MessagingService
import com.welvator.core.service.PeerId

internal suspend fun unblockContactAction(
    service: MessagingService,
    contactId: String,
) {
    // The contact id is wrapped as a PeerId; no snackbar is shown.
    service.unblockContact(PeerId(contactId))
}
