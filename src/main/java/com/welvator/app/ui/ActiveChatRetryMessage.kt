/*
 * Wraps the string id in a MessageId and asks the service to retry that message.
 */
package com.welvator.app.ui

import com.welvator.core.service.MessageId
import com.welvator.core.service.MessagingService

internal suspend fun activeChatRetryMessage(
    service: MessagingService,
    id: String,
) {
    service.retryMessage(MessageId(id))
}
