/*
 * Feeds the core service's mesh-status flow into the owning service until the coroutine is
 * cancelled.
 */
package com.welvator.app

import com.welvator.core.service.CoreMessagingService

internal class MeshStatusForwarder(
    private val core: CoreMessagingService,
    private val owner: AndroidWelvaTorService,
) {
    /**
     * Returns Nothing, so it ends only by exception or cancellation.
     */
    suspend fun run(): Nothing = core.meshStatus.collect(MeshStatusCollector(owner))
}
