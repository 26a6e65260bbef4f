package com.welvator.app.ui

import com.welvator.core.service.MessagingService
import com.welvator.core.service.ContactId

internal suspend fun markConversationReadAction(
    service: MessagingService,
    conversationId: String,
) {
    // The conversation id is wrapped as a ContactId; no snackbar is shown.
    service.markConversationRead(ContactId(conversationId))
}
