/*
 * Wraps a plain contact id string in ContactId and marks that contact verified against the
 * confirmed fingerprint, returning the service's result unchanged.
 */
package com.welvator.app

import com.welvator.core.service.ContactRecord
import com.welvator.core.service.ContactId
import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.ServiceResult

internal suspend fun CoreMessagingService.markContactVerifiedById(
    contactId: String,
    confirmedFingerprint: String,
): ServiceResult<ContactRecord> = markContactVerified(ContactId(contactId), confirmedFingerprint)
