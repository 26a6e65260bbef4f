/*
 * Hands each inbound frame to the service's router; the next frame is collected only after routing
 * returns.
 */
package com.welvator.core.service

import com.welvator.core.transport.InboundFrame

import kotlinx.coroutines.flow.FlowCollector

internal class InboundFrameForwarder(
    private val service: CoreMessagingService,
) : FlowCollector<InboundFrame> {
    override suspend fun emit(value: InboundFrame) {
        service.router.onInboundFrame(value)
    }
}
