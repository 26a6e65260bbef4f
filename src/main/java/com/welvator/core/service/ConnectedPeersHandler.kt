/*
 * Reacts to each emitted set of connected peers by refreshing mesh status and, if the set is
 * nonempty, retrying pending queued messages.
 */
package com.welvator.core.service

import com.welvator.core.transport.PeerId

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedPeersHandler(
    private val service: CoreMessagingService,
) : FlowCollector<Set<PeerId>> {
    override suspend fun emit(value: Set<PeerId>) {
        service.refreshMeshStatus()
        if (value.isNotEmpty()) {
            service.queueStore.triggerImmediateRetryForPending(service.clock.nowWallMs())
            service.router.processDueQueue()
        }
    }
}
