package com.welvator.app

import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.ServiceResult

/** Clears all chat history through the core messaging service. */
internal class ClearAllChatHistoryOperation {
    /**
     * Returns the service's result unchanged, without any retry or mapping.
     */
    suspend operator fun invoke(service: CoreMessagingService): ServiceResult<Unit> =
        service.clearAllChatHistory()
}
