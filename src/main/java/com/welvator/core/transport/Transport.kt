package com.welvator.core.transport

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A bidirectional data-plane pipe that moves frames to and from peers.
 */
interface Transport {
    /** Stable transport identity. */
    val id: TransportId

    val category: TransportCategory

    val state: StateFlow<TransportState>

    /** Whether [send] can currently reach at least one peer. */
    val isAvailable: StateFlow<Boolean>

    val unavailabilityReason: StateFlow<TransportUnavailabilityReason>

    /** Set of currently reachable peers. */
    val connectedPeers: StateFlow<Set<PeerId>>

    fun estimatedCost(): TransportCost

    suspend fun start()

    suspend fun stop()

    /**
     * @param peer target, or null for a broadcast / single-link send.
     */
    suspend fun send(frame: ByteArray, peer: PeerId? = null): SendResult

    /**
     * Frames emitted before a collector subscribes are seen only if the implementation configures
     * replay.
     */
    val inboundFrames: SharedFlow<InboundFrame>

    /**
     * Upper bound on the frame size passed to [send].
     */
    fun maxPayloadBytes(): Int
}
