/*
 * Wraps the string contact id in a ContactId and passes it, with the acceptNewKey choice, to
 * acknowledgeKeyChange, returning that result directly.
 */
package com.welvator.app

import com.welvator.core.service.ContactRecord
import com.welvator.core.service.ContactId
import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.ServiceResult

internal suspend fun CoreMessagingService.acknowledgeKeyChangeById(contactId: String, acceptNewKey: Boolean): ServiceResult<ContactRecord> = acknowledgeKeyChange(ContactId(contactId), acceptNewKey)
