/*
 * Wraps a raw contact id string in ContactId and marks that conversation read through the service.
 */
package com.welvator.app

import com.welvator.core.service.ContactId
import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.ServiceResult

internal suspend fun CoreMessagingService.markConversationReadById(
    contactId: String,
): ServiceResult<Unit> = markConversationRead(ContactId(contactId))
