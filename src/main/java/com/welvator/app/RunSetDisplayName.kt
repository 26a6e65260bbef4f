/*
 * Forwards a new display name to the service and returns its resulting identity summary result.
 */
package com.welvator.app

import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.IdentitySummary
import com.welvator.core.service.ServiceResult

internal suspend fun CoreMessagingService.runSetDisplayName(
    displayName: String,
): ServiceResult<IdentitySummary> = setDisplayName(displayName)
