package com.welvator.app.ui

import com.welvator.core.service.MessagingService
import com.welvator.core.service.PeerId

internal suspend fun acceptMessageRequestAction(
    service: MessagingService,
    peerId: String,
) {
    // The raw id is wrapped as a PeerId; no snackbar is shown.
    service.acceptMessageRequest(PeerId(peerId))
}
