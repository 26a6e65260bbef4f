/*
 * Passes a raw frame from a transport, with its peer hint, to the service's bundle bridge for
 * ingestion.
 */
package com.welvator.app

import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.ServiceResult
import com.welvator.core.transport.TransportId

internal suspend fun CoreMessagingService.ingestExternalWireFrameViaBridge(
    transportId: TransportId,
    rawFrame: ByteArray,
    peerHint: String,
): ServiceResult<Unit> {
    bundleBridge.ingestExternalWireFrame(transportId, rawFrame, peerHint)
    // Reached only when the bridge call did not throw; an exception from it propagates instead.
    return ServiceResult.Success(Unit)
}
