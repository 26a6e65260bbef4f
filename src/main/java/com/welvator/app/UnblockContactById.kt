/*
 * Unblocks a contact given its id as a plain string.
 */
package com.welvator.app

import com.welvator.core.service.ContactId
import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.ServiceResult

/**
 * The string is wrapped in ContactId without any check before unblockContact is called.
 */
internal suspend fun CoreMessagingService.unblockContactById(
    contactId: String,
): ServiceResult<Unit> = unblockContact(contactId = ContactId(contactId))
