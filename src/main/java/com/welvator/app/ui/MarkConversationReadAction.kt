package com.welvator.app.ui

import com.welvator.core.service.MessagingService
import com.welvator.core.service.PeerId

internal suspend fun markConversationReadAction(
    service: MessagingService,
    conversationId: String,
) {
    // The conversation id is wrapped as a PeerId; no snackbar is shown.
    service.markConversationRead(PeerId(conversationId))
}
