/*
 * Passes the contact card payload unchanged to the service's import and returns its ServiceResult.
 */
package com.welvator.app

import com.welvator.core.service.ContactRecord
import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.ServiceResult

internal suspend fun CoreMessagingService.runImportContactCard(cardPayload: String): ServiceResult<ContactRecord> =
    importContactCard(cardPayload)
