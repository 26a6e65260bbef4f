/*
 * Snapshot of mesh transport state published through MessagingService.meshStatus; all defaults
 * describe an idle mesh.
 */
package com.welvator.core.service

public data class MeshStatus(
    val transports: List<TransportStatus> = emptyList(),
    val blePeerCount: Int = 0,
    val connectedRelayCount: Int = 0,
    val queuedOutboundCount: Int = 0,
    val isForegroundServiceRequired: Boolean = false
) {
    /**
     * Counts must be zero or more, so constructing or copying with a negative count throws
     * IllegalArgumentException.
     */
    init {
        require(blePeerCount >= 0) { "blePeerCount must be non-negative" }
        require(connectedRelayCount >= 0) { "connectedRelayCount must be non-negative" }
        require(queuedOutboundCount >= 0) { "queuedOutboundCount must be non-negative" }
    }
}
