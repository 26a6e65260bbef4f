/*
 * Drives a BLE radio through a bridge: it turns the bridge's callbacks into state flows and
 * reassembled inbound frames, and it splits outbound frames into chunk writes for each peer.
 * start(), stop() and refreshRadioIfNeeded() run under one lifecycle mutex and call into the
 * bridge, which reports radio events back through the listener passed to startRadio. Lifecycle
 * changes and most radio events end in syncAvailability, which recomputes connected peers, the
 * unavailability reason and isAvailable from the engine state and two volatile flags. A send
 * validates its size, checks availability, then writes each target's chunks under that peer's own
 * mutex.
 */
package com.welvator.transport.ble

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Core owner of the BLE radio lifecycle and raw frame transmission rules.
 *
 * 1. Enforces serialized lifecycle modifications (start(), stop()).
 * 2. Reassembles inbound chunks into frames and publishes them.
 * 3. Executes strictly-ordered serial chunk dispatch loops per destination.
 */
class BleRawFrameEngine(
    private val radioBridge: BleRadioBridge,
    val maxPayloadBytes: Int = BleMeshTransportModule.DEFAULT_MAX_PAYLOAD_BYTES,
    private val peerRegistry: BleEphemeralPeerRegistry = BleEphemeralPeerRegistry(),
    private val reassembler: BleLinkReassembler = BleLinkReassembler(maxPayloadBytes),
    private val monotonicClockMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val wallClockMs: () -> Long = { System.currentTimeMillis() }
) {
    // Serializes start, stop and refreshRadioIfNeeded, so attemptStartRadioLocked only runs with
    // this lock held.
    private val lifecycleMutex = Mutex()
    // One mutex per peer token, created on first send and never removed here, so one frame's
    // chunks stay contiguous per peer while different peers can send at the same time.
    private val peerSendMutexes = ConcurrentHashMap<String, Mutex>()
    // Source of link frame ids, masked to 16 bits in sendToSinglePeer, so a counter value of 65536
    // gives id 0 and 65537 gives id 1.
    private val linkFrameCounter = AtomicInteger(1)

    // Written by listener callbacks and by start results, and read without the lock in
    // syncAvailability.
    @Volatile
    private var radioEnabledFlag = true

    @Volatile
    private var permissionsGrantedFlag = true

    @Volatile
    internal var observer: BleEngineObserver? = null

    // The observer is called synchronously on the caller's thread, both from listener callbacks
    // and from syncAvailability.
    fun setObserver(observer: BleEngineObserver?) {
        this.observer = observer
    }

    private val _state = MutableStateFlow(BleEngineState.STOPPED)
    val state: StateFlow<BleEngineState> = _state.asStateFlow()

    private val _isAvailable = MutableStateFlow(false)

    /**
     * True only when state == RUNNING and observable unavailability reason == NONE.
     * Accounts for permissions, disabled radio states, and empty connected peer sets.
     */
    val isAvailable: StateFlow<Boolean> = _isAvailable.asStateFlow()

    private val _unavailabilityReason = MutableStateFlow(BleUnavailabilityReason.STOPPED)

    /** Reveals why the engine is currently unavailable, or NONE when it is available. */
    val unavailabilityReason: StateFlow<BleUnavailabilityReason> = _unavailabilityReason.asStateFlow()

    private val _connectedPeers = MutableStateFlow<Set<String>>(emptySet())

    /** Exposes tokens of the currently connected BLE peers. */
    val connectedPeers: StateFlow<Set<String>> = _connectedPeers.asStateFlow()

    // With 64 frames already buffered for a slow collector, tryEmit returns false and the frame is
    // dropped from the flow, though the observer still receives it.
    private val _inboundFrames = MutableSharedFlow<BleRawInboundFrame>(extraBufferCapacity = 64)
    val inboundFrames: SharedFlow<BleRawInboundFrame> = _inboundFrames.asSharedFlow()

    // Passed to radioBridge.startRadio; its callbacks do not take lifecycleMutex, so they read
    // _state directly and can interleave with a concurrent start or stop.
    private val radioListener: BleRadioEventListener = object : BleRadioEventListener {
        override fun onPeerConnected(peerToken: String, negotiatedMtu: Int) {
            // Connections outside STARTING or RUNNING are ignored, and availability is recomputed
            // only when registerPeer returns true.
            if (_state.value != BleEngineState.STARTING && _state.value != BleEngineState.RUNNING) return
            if (peerRegistry.registerPeer(peerToken, negotiatedMtu)) {
                syncAvailability()
            }
        }

        // Only the stored MTU changes here; the peer set is unchanged, so no availability sync
        // runs.
        override fun onPeerMtuUpdated(peerToken: String, negotiatedMtu: Int) {
            if (_state.value == BleEngineState.STARTING || _state.value == BleEngineState.RUNNING) {
                peerRegistry.updatePeerMtu(peerToken, negotiatedMtu)
            }
        }

        // Handled in any state, and the peer's partial reassembly is cleared so leftover chunks
        // cannot merge into a later frame from the same token.
        override fun onPeerDisconnected(peerToken: String) {
            peerRegistry.removePeer(peerToken)
            reassembler.clearPeer(peerToken)
            syncAvailability()
        }

        override fun onChunkReceived(peerToken: String, chunkBytes: ByteArray) {
            // Chunks are accepted only in RUNNING, not in STARTING.
            if (_state.value != BleEngineState.RUNNING) return

            // One timestamp serves the reassembly, the inbound rate check and the published event.
            val monotonicTime = monotonicClockMs()
            val completedFrame = reassembler.acceptChunk(peerToken, chunkBytes, monotonicTime)

            // Incomplete (null), empty or oversized frames are dropped without notice, and
            // allowInboundFrame gates each peer before anything is published.
            if (completedFrame != null && completedFrame.isNotEmpty() && completedFrame.size <= maxPayloadBytes) {
                if (peerRegistry.allowInboundFrame(peerToken, monotonicTime)) {
                    // Copied so the published event does not share its array with the reassembler.
                    val safeFrame = completedFrame.copyOf()
                    val inboundEvent = BleRawInboundFrame(
                        bytes = safeFrame,
                        fromPeerToken = peerToken,
                        receivedAtMonotonicMs = monotonicTime,
                        receivedAtWallMs = wallClockMs()
                    )

                    _inboundFrames.tryEmit(inboundEvent)
                    observer?.onFrameReceived(inboundEvent)
                }
            }
        }

        // Flags reported by the bridge overwrite those set from the last start result and take
        // effect at once.
        override fun onRadioStateChanged(radioEnabled: Boolean, permissionsGranted: Boolean) {
            radioEnabledFlag = radioEnabled
            permissionsGrantedFlag = permissionsGranted
            syncAvailability()
        }
    }

    /**
     * Instructs the engine to start the radio.
     * Idempotent if already running or starting.
     */
    suspend fun start() {
        lifecycleMutex.withLock {
            // Returns without touching the bridge; from STOPPED or ERROR a new radio start is
            // attempted.
            if (_state.value == BleEngineState.RUNNING || _state.value == BleEngineState.STARTING) return

            _state.value = BleEngineState.STARTING
            attemptStartRadioLocked()
        }
    }

    /**
     * Retries the radio start after external changes (such as permission grants)
     * alter hardware preconditions, or refreshes discovery while no peers are connected.
     */
    suspend fun refreshRadioIfNeeded() = lifecycleMutex.withLock {
        // Degraded means a permission or radio flag is false while RUNNING, which triggers a full
        // start retry; a healthy engine with no peers only refreshes discovery, and other states
        // do nothing.
        val isDegraded = !permissionsGrantedFlag || !radioEnabledFlag

        if (_state.value == BleEngineState.RUNNING && isDegraded) {
            attemptStartRadioLocked()
        } else if (_state.value == BleEngineState.RUNNING && _connectedPeers.value.isEmpty()) {
            radioBridge.refreshDiscoveryIfIdle()
        }
    }

    // Caller must hold lifecycleMutex. PermissionMissing and RadioDisabled still enter RUNNING, so
    // state alone does not mean usable; the flags decide the reason in syncAvailability.
    private fun attemptStartRadioLocked() {
        val advId = peerRegistry.currentAdvertisingId(monotonicClockMs())
        val startResult = radioBridge.startRadio(advId, radioListener)

        when (startResult) {
            BleRadioStartResult.Started -> {
                radioEnabledFlag = true
                permissionsGrantedFlag = true
                _state.value = BleEngineState.RUNNING
            }
            // radioEnabledFlag keeps its previous value here.
            BleRadioStartResult.PermissionMissing -> {
                permissionsGrantedFlag = false
                _state.value = BleEngineState.RUNNING
            }
            BleRadioStartResult.RadioDisabled -> {
                radioEnabledFlag = false
                permissionsGrantedFlag = true
                _state.value = BleEngineState.RUNNING
            }
            is BleRadioStartResult.Failed -> {
                _state.value = BleEngineState.ERROR
            }
        }

        syncAvailability()
    }

    /**
     * Stops the radio and clears peer and reassembly state.
     * Safe to run idempotently.
     */
    suspend fun stop() {
        lifecycleMutex.withLock {
            // Stopping an already stopped engine only republishes availability.
            if (_state.value == BleEngineState.STOPPED) {
                syncAvailability()
                return
            }

            // STOPPING is published before teardown, so racing callbacks see a non-RUNNING state
            // and drop chunks and connections.
            _state.value = BleEngineState.STOPPING
            radioBridge.stopRadio()
            peerRegistry.clear()
            reassembler.clearAll()
            _state.value = BleEngineState.STOPPED
            syncAvailability()
        }
    }

    /**
     * Dispatches a raw frame over BLE.
     *
     * @param frame Outbound bytes; a defensive copy is taken before sending.
     * @param peerToken Target selector. If null, sends the frame to every connected peer in turn.
     */
    suspend fun send(frame: ByteArray, peerToken: String? = null): BleSendOutcome {
        // Copied before validation, so later changes by the caller cannot alter what is checked or
        // sent.
        val immutableCopy = frame.copyOf()

        val precheck = validateFrame(immutableCopy)
        if (precheck != null) return precheck

        // These flows are read without the lock, so state may still change before transmission;
        // the loops below recheck it.
        if (_state.value != BleEngineState.RUNNING || !_isAvailable.value) {
            return BleSendOutcome.Unavailable
        }

        return transmitFrame(immutableCopy, peerToken)
    }

    private fun validateFrame(frame: ByteArray): BleSendOutcome? {
        return when {
            frame.isEmpty() -> BleSendOutcome.PermanentFailure("Frame must not be empty")
            frame.size > maxPayloadBytes -> BleSendOutcome.PermanentFailure(
                "Frame size ${frame.size} exceeds maxPayloadBytes $maxPayloadBytes"
            )
            else -> null
        }
    }

    private suspend fun transmitFrame(frame: ByteArray, peerKey: String?): BleSendOutcome {
        // A named token that is not connected yields an empty list and therefore Unavailable, not
        // a failure.
        val targets = if (peerKey != null) {
            if (peerRegistry.connectedPeers().contains(peerKey)) listOf(peerKey) else emptyList()
        } else {
            peerRegistry.connectedPeers().toList()
        }

        if (targets.isEmpty()) return BleSendOutcome.Unavailable

        // Peers are sent to one after another. With three targets of which only one succeeds, the
        // result is still Sent.
        val successCount = targets.count { target ->
            sendToSinglePeer(target, frame)
        }

        return when {
            // State is checked again after the loop, so a stop during sending returns Unavailable
            // even if some peers were sent to.
            _state.value != BleEngineState.RUNNING -> BleSendOutcome.Unavailable
            successCount > 0 -> BleSendOutcome.Sent
            else -> BleSendOutcome.TransientFailure("BLE GATT write failed for target peer(s)")
        }
    }

    private suspend fun sendToSinglePeer(target: String, frame: ByteArray): Boolean {
        val targetMutex = peerSendMutexes.computeIfAbsent(target) { Mutex() }

        return targetMutex.withLock {
            val targetMtu = peerRegistry.negotiatedMtuFor(target)
            // The id is taken inside the peer lock, so each peer's frames use increasing ids in
            // send order until the 16-bit wrap.
            val currentId = linkFrameCounter.getAndIncrement() and 0xFFFF
            // Chunk size follows this peer's negotiated MTU.
            val packets = BleLinkFrameCodec.segment(currentId, frame, targetMtu)

            for (packet in packets) {
                // Checked before every chunk, so a stop in the middle of a frame abandons the
                // chunks that remain.
                if (_state.value != BleEngineState.RUNNING) return@withLock false
                val chunkSuccess = radioBridge.writeChunk(target, packet)
                if (!chunkSuccess) return@withLock false
            }
            true
        }
    }

    private fun syncAvailability() {
        val currentPeers = peerRegistry.connectedPeers()
        _connectedPeers.value = currentPeers

        // Priority order: stopped, error, permission, radio, peers. For example, RUNNING with both
        // the permission and radio flags false reports PERMISSION_MISSING.
        val computedReason = when {
            _state.value == BleEngineState.STOPPED || _state.value == BleEngineState.STOPPING -> BleUnavailabilityReason.STOPPED
            _state.value == BleEngineState.ERROR -> BleUnavailabilityReason.ERROR
            !permissionsGrantedFlag -> BleUnavailabilityReason.PERMISSION_MISSING
            !radioEnabledFlag -> BleUnavailabilityReason.RADIO_DISABLED
            currentPeers.isEmpty() -> BleUnavailabilityReason.NO_PEERS
            else -> BleUnavailabilityReason.NONE
        }

        _unavailabilityReason.value = computedReason
        // In STARTING with good flags and peers the reason can be NONE, yet isAvailable stays
        // false until RUNNING.
        _isAvailable.value = (_state.value == BleEngineState.RUNNING && computedReason == BleUnavailabilityReason.NONE)
        observer?.onStateSynced()
    }
}
