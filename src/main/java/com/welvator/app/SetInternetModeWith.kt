/*
 * Passes an internet-mode change and its disclosure acknowledgements straight to the messaging
 * service, and returns the resulting consent state.
 */
package com.welvator.app

import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.InternetConsentState
import com.welvator.core.service.InternetMode
import com.welvator.core.service.ServiceResult

/**
 * Each argument is passed through by name unchanged, so a null autoOffDurationMillis stays null
 * and nothing is checked here.
 */
internal suspend fun CoreMessagingService.setInternetModeWith(
    mode: InternetMode,
    acknowledgedFirstUseDisclosure: Boolean,
    acknowledgedBridgeDisclosure: Boolean,
    autoOffDurationMillis: Long?,
): ServiceResult<InternetConsentState> = setInternetMode(
    mode = mode,
    acknowledgedFirstUseDisclosure = acknowledgedFirstUseDisclosure,
    acknowledgedBridgeDisclosure = acknowledgedBridgeDisclosure,
    autoOffDurationMillis = autoOffDurationMillis,
)
