/*
 * Adapts a BleRawFrameEngine to the core Transport contract. It mirrors the engine's state,
 * availability, unavailability reason and peer set into its own StateFlows, and translates engine
 * enums and send outcomes into core types. The mirrored values are first seeded from the engine
 * when the fields are initialised. They are then refreshed by syncMappedState after start, stop
 * and refreshRadioIfNeeded, whenever the engine's observer reports onStateSynced, and once at the
 * end of init. Frames received by the engine arrive through the same observer and are republished
 * as InboundFrame values on inboundFrames.
 */
package com.welvator.transport.ble

import com.welvator.core.transport.ImpactLevel
import com.welvator.core.transport.InboundFrame
import com.welvator.core.transport.LatencyClass
import com.welvator.core.transport.PeerId
import com.welvator.core.transport.PrivacyExposure
import com.welvator.core.transport.SendResult
import com.welvator.core.transport.Transport
import com.welvator.core.transport.TransportCategory
import com.welvator.core.transport.TransportCost
import com.welvator.core.transport.TransportId
import com.welvator.core.transport.TransportState
import com.welvator.core.transport.TransportUnavailabilityReason
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * BLE local-radio transport backed by a raw-frame byte engine. Outbound byte arrays
 * go through [send]; received frames are published on [inboundFrames].
 */
class BleMeshTransport(
    private val engine: BleRawFrameEngine,
) : Transport {

    /**
     * Builds its own engine from the radio bridge; unless callers pass values, the payload limit
     * is 480 bytes and each transport gets a new peer registry.
     */
    constructor(
        radioBridge: BleRadioBridge,
        maxPayloadBytes: Int = BleMeshTransportModule.DEFAULT_MAX_PAYLOAD_BYTES,
        peerRegistry: BleEphemeralPeerRegistry = BleEphemeralPeerRegistry(),
    ) : this(
        BleRawFrameEngine(
            radioBridge = radioBridge,
            maxPayloadBytes = maxPayloadBytes,
            peerRegistry = peerRegistry,
        ),
    )

    override val id: TransportId = TransportId.BLE
    override val category: TransportCategory = TransportCategory.LOCAL_RADIO

    /**
     * Seeded from the engine's current value so the flow holds a mapped state even before the
     * observer is registered in init.
     */
    private val _state = MutableStateFlow(mapState(engine.state.value))
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    private val _isAvailable = MutableStateFlow(engine.isAvailable.value)
    override val isAvailable: StateFlow<Boolean> = _isAvailable.asStateFlow()

    private val _unavailabilityReason = MutableStateFlow(mapReason(engine.unavailabilityReason.value))
    override val unavailabilityReason: StateFlow<TransportUnavailabilityReason> =
        _unavailabilityReason.asStateFlow()

    private val _connectedPeers = MutableStateFlow(mapPeers(engine.connectedPeers.value))
    override val connectedPeers: StateFlow<Set<PeerId>> = _connectedPeers.asStateFlow()

    /**
     * No replay, 64 extra slots and the default suspend overflow: tryEmit below returns false once
     * 64 frames wait on a slow collector, and that frame is not delivered; with no collectors,
     * frames are simply discarded.
     */
    private val _inboundFrames = MutableSharedFlow<InboundFrame>(extraBufferCapacity = 64)
    override val inboundFrames: SharedFlow<InboundFrame> = _inboundFrames.asSharedFlow()

    init {
        engine.setObserver(
            object : BleEngineObserver {
                override fun onFrameReceived(frame: BleRawInboundFrame) {
                    // The sender token is wrapped as-is, so unlike mapPeers a blank token is not
                    // filtered out here.
                    _inboundFrames.tryEmit(
                        InboundFrame(
                            transportId = TransportId.BLE,
                            bytes = frame.bytes,
                            fromPeer = PeerId(frame.fromPeerToken),
                            receivedAtMonotonicMs = frame.receivedAtMonotonicMs,
                            receivedAtWallMs = frame.receivedAtWallMs,
                        ),
                    )
                }

                override fun onStateSynced() {
                    syncMappedState()
                }
            },
        )
        // Runs after the observer is set so that any engine change between field initialisation
        // and registration is still reflected.
        syncMappedState()
    }

    override fun maxPayloadBytes(): Int = engine.maxPayloadBytes

    /** Local-proximity transport: fast, medium battery impact, no store-and-forward or background delivery. */
    override fun estimatedCost(): TransportCost = TransportCost(
        latencyClass = LatencyClass.FAST,
        batteryImpact = ImpactLevel.MEDIUM,
        privacyExposure = PrivacyExposure.LOCAL_PROXIMITY,
        metered = false,
    )

    override suspend fun start() {
        engine.start()
        // Re-syncs after the engine call returns; StateFlow only emits for fields whose mapped
        // value actually changed.
        syncMappedState()
    }

    /** Lets the engine refresh the radio if needed, then re-syncs the mapped state. */
    suspend fun refreshRadioIfNeeded() {
        engine.refreshRadioIfNeeded()
        syncMappedState()
    }

    override suspend fun stop() {
        engine.stop()
        syncMappedState()
    }

    override suspend fun send(frame: ByteArray, peer: PeerId?): SendResult {
        // A null peer is passed to the engine as a null token; the reasons of both failure
        // outcomes are carried over unchanged.
        return when (val outcome = engine.send(frame, peer?.value)) {
            BleSendOutcome.Sent -> SendResult.Sent
            BleSendOutcome.Unavailable -> SendResult.Unavailable
            is BleSendOutcome.TransientFailure -> SendResult.TransientFailure(outcome.reason)
            is BleSendOutcome.PermanentFailure -> SendResult.PermanentFailure(outcome.reason)
        }
    }

    /**
     * Fields are written one by one, so a collector of one flow can briefly see the new state
     * while another flow still holds the old value.
     */
    private fun syncMappedState() {
        _state.value = mapState(engine.state.value)
        _isAvailable.value = engine.isAvailable.value
        _unavailabilityReason.value = mapReason(engine.unavailabilityReason.value)
        // mapPeers drops blank tokens, so an engine set of "a" and " " becomes a single
        // PeerId("a").
        _connectedPeers.value = mapPeers(engine.connectedPeers.value)
    }

    // Blank tokens are ignored.
    private fun mapPeers(tokens: Set<String>): Set<PeerId> = tokens
        .filter { it.isNotBlank() }
        .map { PeerId(it) }
        .toSet()

    /**
     * One-to-one mapping; the exhaustive when makes adding an engine state a compile error until
     * it is mapped here.
     */
    private fun mapState(engineState: BleEngineState): TransportState = when (engineState) {
        BleEngineState.STOPPED -> TransportState.STOPPED
        BleEngineState.STARTING -> TransportState.STARTING
        BleEngineState.RUNNING -> TransportState.RUNNING
        BleEngineState.STOPPING -> TransportState.STOPPING
        BleEngineState.ERROR -> TransportState.ERROR
    }

    private fun mapReason(reason: BleUnavailabilityReason): TransportUnavailabilityReason = when (reason) {
        BleUnavailabilityReason.NONE -> TransportUnavailabilityReason.NONE
        BleUnavailabilityReason.STOPPED -> TransportUnavailabilityReason.STOPPED
        BleUnavailabilityReason.PERMISSION_MISSING -> TransportUnavailabilityReason.PERMISSION_MISSING
        BleUnavailabilityReason.RADIO_DISABLED -> TransportUnavailabilityReason.RADIO_DISABLED
        BleUnavailabilityReason.NO_PEERS -> TransportUnavailabilityReason.NO_PEERS
        BleUnavailabilityReason.ERROR -> TransportUnavailabilityReason.ERROR
    }
}
