/*
 * Carries frames of 1 to 480 bytes over a LoRa mesh radio reached through MeshtasticBridgeAdapter,
 * by cutting each frame into chunks that carry a four-byte header and rebuilding them on the
 * receiving side. start, stop and send each call syncStatus, which recomputes availability, the
 * single connected peer and the unavailability reason from the adapter's status flow. Outbound
 * data flows send → sendSegmentedOverLora → adapter.sendEncryptedPacket, once per chunk. Inbound
 * chunks enter through onInboundLoraPacket, wait in assemblies keyed by link id, and are emitted
 * on inboundFrames once every slot is filled. Chunks arriving while the transport is stopped are
 * dropped, and stop clears any partial assemblies.
 */
package com.welvator.transport.lora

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
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * clockMs supplies both timestamps stamped on each reassembled InboundFrame.
 */
class LoraMeshTransport(
    val adapter: MeshtasticBridgeAdapter,
    private val clockMs: () -> Long = System::currentTimeMillis,
) : Transport {
    override val id: TransportId = TransportId.LORA
    override val category: TransportCategory = TransportCategory.LOCAL_RADIO

    // A random first link id, so two senders (or this one after a restart) rarely use the same ids.
    private val frameCounter = AtomicInteger(Random.nextInt(1, 0x10000))
    /**
     * Partial inbound frames keyed by the 16-bit link id; each array has one slot per chunk, and a
     * slot stays null until its chunk arrives.
     */
    private val assemblies = ConcurrentHashMap<Int, Array<ByteArray?>>()

    private val _state = MutableStateFlow(TransportState.STOPPED)
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    private val _isAvailable = MutableStateFlow(false)
    override val isAvailable: StateFlow<Boolean> = _isAvailable.asStateFlow()

    private val _unavailabilityReason = MutableStateFlow(TransportUnavailabilityReason.STOPPED)
    override val unavailabilityReason: StateFlow<TransportUnavailabilityReason> =
        _unavailabilityReason.asStateFlow()

    private val _connectedPeers = MutableStateFlow<Set<PeerId>>(emptySet())
    override val connectedPeers: StateFlow<Set<PeerId>> = _connectedPeers.asStateFlow()

    /**
     * Up to 64 frames can be buffered for slow collectors, because assembleChunkIfReady emits with
     * the non-suspending tryEmit.
     */
    private val _inboundFrames = MutableSharedFlow<InboundFrame>(extraBufferCapacity = 64)
    override val inboundFrames: SharedFlow<InboundFrame> = _inboundFrames.asSharedFlow()

    override fun maxPayloadBytes(): Int = MAX_WELVATOR_FRAME_BYTES

    override fun estimatedCost(): TransportCost = TransportCost(
        LatencyClass.SLOW,
        ImpactLevel.LOW,
        PrivacyExposure.LOCAL_PROXIMITY,
        false,
        false,
    )

    /**
     * The transport is ready only when it is running, a paired node name exists, the link medium
     * is not NONE and a region is set.
     */
    fun syncStatus() {
        val status = adapter.status.value
        val hasPeer = status.pairedNodeName != null && status.linkMedium != LoraLinkMedium.NONE
        val ready = _state.value == TransportState.RUNNING && hasPeer && status.region != LoraRegion.UNSET
        _connectedPeers.value = if (ready) {
            setOf(PeerId("lora:${status.pairedNodeName}"))
        } else {
            emptySet()
        }
        _isAvailable.value = ready
        // Reasons are checked in precedence order: a running transport with a paired node but an
        // UNSET region reports RADIO_DISABLED, while a stopped transport always reports STOPPED.
        _unavailabilityReason.value = when {
            _state.value != TransportState.RUNNING -> TransportUnavailabilityReason.STOPPED
            !hasPeer -> TransportUnavailabilityReason.NO_PEERS
            status.region == LoraRegion.UNSET -> TransportUnavailabilityReason.RADIO_DISABLED
            else -> TransportUnavailabilityReason.NONE
        }
    }

    override suspend fun start() {
        _state.value = TransportState.RUNNING
        syncStatus()
    }

    override suspend fun stop() {
        _state.value = TransportState.STOPPED
        assemblies.clear()
        syncStatus()
    }

    override suspend fun send(frame: ByteArray, peer: PeerId?): SendResult {
        // Availability is refreshed first because the adapter status may have changed since the
        // last sync.
        syncStatus()
        // The size check runs before the availability check, so an empty or oversized frame fails
        // permanently even while the radio is unavailable.
        if (frame.size !in 1..MAX_WELVATOR_FRAME_BYTES) {
            return SendResult.PermanentFailure("LoRa frame size ${frame.size} outside 1..$MAX_WELVATOR_FRAME_BYTES")
        }
        if (!_isAvailable.value) {
            return SendResult.Unavailable
        }
        return sendSegmentedOverLora(frame)
    }

    /**
     * Feeds one inbound LoRa chunk.
     * Returns true when a full frame was emitted.
     */
    fun onInboundLoraPacket(packetBytes: ByteArray, peerHint: String = "lora-mesh"): Boolean {
        // A packet of exactly four bytes holds only a header with no data, so it is dropped.
        if (_state.value != TransportState.RUNNING || packetBytes.size <= CHUNK_HEADER_BYTES) {
            return false
        }
        // The link id is read big-endian from the first two bytes, matching the way
        // sendSegmentedOverLora writes it.
        val linkId = ((packetBytes[0].toInt() and 0xff) shl 8) or (packetBytes[1].toInt() and 0xff)
        val chunkIndex = packetBytes[2].toInt() and 0xff
        val totalChunks = packetBytes[3].toInt() and 0xff
        // totalChunks must be between 1 and 4 and the index must fall below it; for example, index
        // 3 with a total of 3 is rejected.
        if (totalChunks !in 1..MAX_CHUNKS || chunkIndex !in 0 until totalChunks) {
            return false
        }
        val data = packetBytes.copyOfRange(CHUNK_HEADER_BYTES, packetBytes.size)
        return assembleChunkIfReady(linkId, chunkIndex, totalChunks, data, peerHint)
    }

    private fun assembleChunkIfReady(
        linkId: Int,
        chunkIndex: Int,
        totalChunks: Int,
        payload: ByteArray,
        peerHint: String,
    ): Boolean {
        // computeIfAbsent sizes the array only the first time a link id is seen.
        var slots = assemblies.computeIfAbsent(linkId) { arrayOfNulls(totalChunks) }
        // A later chunk claiming a different total for the same link id belongs to a newer frame,
        // whose fresh assembly replaces the stale one.
        if (slots.size != totalChunks) {
            slots = arrayOfNulls(totalChunks)
            assemblies[linkId] = slots
        }
        // A repeated chunk overwrites its earlier copy, so duplicates cannot make a frame look
        // complete too early.
        slots[chunkIndex] = payload
        val complete = slots.all { it != null }
        if (!complete) {
            return false
        }
        // The entry is removed before emitting, which frees the link id for a later frame.
        assemblies.remove(linkId)
        val out = ByteArrayOutputStream()
        for (part in slots) {
            out.write(requireNotNull(part))
        }
        val now = clockMs()
        _inboundFrames.tryEmit(
            InboundFrame(
                TransportId.LORA,
                out.toByteArray(),
                PeerId(peerHint),
                now,
                now,
            ),
        )
        return true
    }

    private suspend fun sendSegmentedOverLora(frame: ByteArray): SendResult {
        // The id wraps every 65536 frames, so only the low 16 bits go on the wire.
        val linkId = frameCounter.getAndIncrement() and 0xffff
        // The chunk count is a ceiling division: 480 bytes gives (480+195)/196 = 3 chunks of 196,
        // 196 and 88 bytes, and a 1-byte frame gives one chunk.
        val total = (frame.size + MAX_DATA_PER_CHUNK - 1) / MAX_DATA_PER_CHUNK
        var offset = 0
        for (chunkIndex in 0 until total) {
            val remaining = frame.size - offset
            val take = minOf(MAX_DATA_PER_CHUNK, remaining)
            val packet = ByteArray(CHUNK_HEADER_BYTES + take)
            packet[0] = ((linkId ushr 8) and 0xff).toByte()
            packet[1] = (linkId and 0xff).toByte()
            // Both values fit in one byte, because a frame of at most 480 bytes never needs more
            // than 3 chunks.
            packet[2] = chunkIndex.toByte()
            packet[3] = total.toByte()
            frame.copyInto(packet, CHUNK_HEADER_BYTES, offset, offset + take)
            offset += take
            // A rejection midway returns after earlier chunks were queued; the receiver keeps that
            // partial assembly until stop clears it or a frame of another chunk count takes its id.
            when (val result = adapter.sendEncryptedPacket(packet)) {
                is LoraSendResult.QueuedToRadio -> Unit
                is LoraSendResult.Rejected -> return SendResult.TransientFailure(result.reason)
            }
        }
        return SendResult.Sent
    }

    companion object {
        private const val MAX_WELVATOR_FRAME_BYTES = 480
        private const val MAX_CHUNKS = 4
        private const val CHUNK_HEADER_BYTES = 4 // linkIdHi linkIdLo index total
        /**
         * With the 4-byte header, each packet is at most 200 bytes.
         */
        private const val MAX_DATA_PER_CHUNK = 196
    }
}
