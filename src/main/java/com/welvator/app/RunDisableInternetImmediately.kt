/*
 * Forwards to the service's disableInternetImmediately call and returns its result as is.
 */
package com.welvator.app

import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.ServiceResult

internal suspend fun CoreMessagingService.runDisableInternetImmediately(): ServiceResult<Unit> =
    disableInternetImmediately()
