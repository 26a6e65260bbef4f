package com.welvator.app

import com.welvator.core.service.CoreMessagingService

/**
 * Stops the core messaging service.
 */
internal class LiveWipeCoreStopper(
    private val core: CoreMessagingService,
) {
    suspend operator fun invoke() {
        // Suspends until stop returns, and any exception from stop reaches the caller.
        core.stop()
    }
}
