/*
 * Collects the transport's inbound frames, forwarding each one to the service's router.
 */
package com.welvator.core.service

import com.welvator.core.transport.Transport

internal suspend fun CoreMessagingService.observeInboundFrames(transport: Transport) {
    transport.inboundFrames.collect(InboundFrameForwarder(this))
}
