/*
 * Feeds the core service's message-request flow into a MessageRequestsCollector bound to the
 * owning service.
 */
package com.welvator.app

import com.welvator.core.service.CoreMessagingService

internal class MessageRequestsForwarder(
    private val core: CoreMessagingService,
    private val owner: AndroidWelvaTorService,
) {
    /**
     * Never returns normally, so cancel the calling coroutine to stop forwarding.
     */
    suspend fun run(): Nothing = core.messageRequests.collect(MessageRequestsCollector(owner))
}
