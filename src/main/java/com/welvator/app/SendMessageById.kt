/*
 * Wraps a contact id string in ContactId and sends the message body to that contact, returning the
 * ServiceResult.
 */
package com.welvator.app

import com.welvator.core.service.ChatMessage
import com.welvator.core.service.ContactId
import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.ServiceResult

internal suspend fun CoreMessagingService.sendMessageById(
    contactId: String,
    body: String,
): ServiceResult<ChatMessage> = sendMessage(contactId = ContactId(contactId), body = body)
