/*
 * Adapts a plain string contact id into a ContactId and forwards it to acceptMessageRequest,
 * returning its ServiceResult unchanged.
 */
package com.welvator.app

import com.welvator.core.service.ContactRecord
import com.welvator.core.service.ContactId
import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.ServiceResult

internal suspend fun CoreMessagingService.acceptMessageRequestById(contactId: String): ServiceResult<ContactRecord> = acceptMessageRequest(ContactId(contactId))
