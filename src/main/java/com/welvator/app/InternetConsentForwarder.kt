/*
 * Feeds the core service's internet-consent flow into the owning service until the coroutine is
 * cancelled.
 */
package com.welvator.app

import com.welvator.core.service.CoreMessagingService

internal class InternetConsentForwarder(
    private val core: CoreMessagingService,
    private val owner: AndroidWelvaTorService,
) {
    /**
     * Returns Nothing, so it ends only by exception or cancellation.
     */
    suspend fun run(): Nothing = core.internetConsent.collect(InternetConsentCollector(owner))
}
