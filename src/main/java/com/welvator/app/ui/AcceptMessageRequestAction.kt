package com.welvator.app.ui

import com.welvator.core.service.MessagingService
import com.welvator.core.service.ContactId

internal suspend fun acceptMessageRequestAction(
    service: MessagingService,
    peerId: String,
) {
    // The raw id is wrapped as a ContactId; no snackbar is shown.
    service.acceptMessageRequest(ContactId(peerId))
}
