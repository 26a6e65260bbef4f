/*
 * Wraps a message id string in MessageId and has the service retry that message.
 */
package com.welvator.app

import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.MessageId
import com.welvator.core.service.ServiceResult

internal suspend fun CoreMessagingService.retryMessageById(
    messageId: String,
): ServiceResult<Unit> = retryMessage(MessageId(messageId))
