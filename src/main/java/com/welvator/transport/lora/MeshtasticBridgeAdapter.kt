package com.welvator.transport.lora

import com.welvator.core.compact.LoraNarrowLinkProfile
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the attached node's status and admits packets to it within the region's packet size and
 * hourly duty-cycle budget.
 */
class MeshtasticBridgeAdapter(
    val bridge: MeshtasticLinkBridge,
    private val clockMs: () -> Long = System::currentTimeMillis,
) {
    private val _status = MutableStateFlow(LoraNodeStatus())

    /** Each read first sets the airtime share from the last hour's, so an idle node's warning lapses. */
    val status: StateFlow<LoraNodeStatus>
        get() = _status.also { refreshAirtime() }

    private val sendMutex = Mutex()

    /** (sentAtMs, airtimeMs) of each packet still inside the rolling hour. */
    private val airtimeLog = ArrayDeque<Pair<Long, Long>>()

    fun setRegion(region: LoraRegion) {
        _status.update { it.copy(region = region) }
    }

    fun onNodeLinked(nodeName: String, medium: LoraLinkMedium) {
        _status.update { it.copy(pairedNodeName = nodeName, linkMedium = medium) }
    }

    fun onNodeUnlinked() {
        _status.update { it.copy(pairedNodeName = null, linkMedium = LoraLinkMedium.NONE, rssiDbm = null, snrDb = null) }
    }

    suspend fun sendEncryptedPacket(packet: ByteArray): LoraSendResult = sendMutex.withLock {
        val current = _status.value
        val profile = current.region.profile ?: return LoraSendResult.Rejected("LoRa region not set")
        if (current.linkMedium == LoraLinkMedium.NONE) {
            return LoraSendResult.Rejected("No Meshtastic node linked")
        }
        if (packet.size !in 1..profile.maxPacketBytes) {
            return LoraSendResult.Rejected("LoRa packet ${packet.size} B outside 1..${profile.maxPacketBytes} B for ${current.region}")
        }
        val now = clockMs()
        val airtime = estimateAirtimeMs(packet.size)
        val used = airtimeUsedSince(now - HOUR_MS)
        if (!LoraNarrowLinkProfile.allowsAirtime(profile, used, airtime)) {
            return LoraSendResult.Rejected("Duty cycle cap ${current.region.dutyCycleCapPercent}% for ${current.region} reached this hour")
        }
        if (!bridge.sendPrivateAppPacket(packet)) {
            return LoraSendResult.Rejected("Meshtastic node did not accept the packet")
        }
        synchronized(this) { airtimeLog.addLast(now to airtime) }
        refreshAirtime()
        LoraSendResult.QueuedToRadio
    }

    private fun refreshAirtime() {
        val used = airtimeUsedSince(clockMs() - HOUR_MS)
        _status.update { it.copy(airtimeUtilizationPercent = used * 100f / HOUR_MS) }
    }

    // Synchronized: status reads prune the log from other threads than the sender's.
    @Synchronized
    private fun airtimeUsedSince(windowStartMs: Long): Long {
        while (airtimeLog.isNotEmpty() && airtimeLog.first().first <= windowStartMs) airtimeLog.removeFirst()
        return airtimeLog.sumOf { it.second }
    }

    companion object {
        private const val HOUR_MS = 3_600_000L

        // Meshtastic's default LongFast preset: SF11, 250 kHz, coding rate 4/5, 16 preamble symbols.
        private const val SPREADING_FACTOR = 11
        private const val BANDWIDTH_HZ = 250_000.0
        private const val CODING_RATE = 1
        private const val PREAMBLE_SYMBOLS = 16

        /** Meshtastic's 16-byte radio header plus the PRIVATE_APP Data wrapping. */
        private const val MESH_OVERHEAD_BYTES = 22

        /** LoRa time on air (explicit header, CRC on) for one packet carrying [packetBytes]. */
        internal fun estimateAirtimeMs(packetBytes: Int): Long {
            val symbolMs = (1 shl SPREADING_FACTOR) * 1000.0 / BANDWIDTH_HZ
            val bits = 8.0 * (packetBytes + MESH_OVERHEAD_BYTES) - 4 * SPREADING_FACTOR + 28 + 16
            val payloadSymbols = 8 + max(ceil(bits / (4 * SPREADING_FACTOR)) * (CODING_RATE + 4), 0.0)
            return ceil((PREAMBLE_SYMBOLS + 4.25 + payloadSymbols) * symbolMs).toLong()
        }
    }
}
