/*
 * Unit checks for routing and link policies, each test calling one policy object or codec directly
 * with literal inputs. Costed is a fake Transport whose only varying parts are its category, fixed
 * cost and availability, so the cost selector can be tested without any radio. The other tests
 * work on bytes and enums alone, except the LoRa test, which also needs a real crypto backend to
 * compute dedupe digests.
 */
package com.welvator.core.routing

import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.core.chunking.LargeTransferPolicy
import com.welvator.core.compact.LoraNarrowLinkProfile
import com.welvator.core.compact.TinyAudioFrame
import com.welvator.core.compact.TinyAudioFrameCodec
import com.welvator.core.compact.TinyAudioFrameType
import com.welvator.core.envelope.WireFrameCodec
import com.welvator.core.service.InternetMode
import com.welvator.core.service.TransportKind
import com.welvator.core.store.Bytes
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TransportPoliciesTest {
    /**
     * Fake transport whose lifecycle and send calls do nothing or return constants, so only the
     * category, the fixed cost and the available flag can change what the selector returns.
     */
    private class Costed(override val category: TransportCategory, private val cost: TransportCost, available: Boolean = true) : Transport {
        override val id = TransportId.FAKE
        override val state = MutableStateFlow(TransportState.RUNNING)
        override val isAvailable = MutableStateFlow(available)
        override val unavailabilityReason = MutableStateFlow(TransportUnavailabilityReason.NONE)
        override val connectedPeers = MutableStateFlow(emptySet<PeerId>())
        override val inboundFrames = MutableSharedFlow<InboundFrame>()
        override fun estimatedCost() = cost
        override suspend fun start() = Unit
        override suspend fun stop() = Unit
        override suspend fun send(frame: ByteArray, peer: PeerId?) = SendResult.Sent
        override fun maxPayloadBytes() = 512
    }

    @Test
    fun costSelectorPrefersCheapLocalLinksAndHonoursInternetMode() {
        val ble = Costed(TransportCategory.LOCAL_RADIO, TransportCost(LatencyClass.FAST, ImpactLevel.MEDIUM, PrivacyExposure.LOCAL_PROXIMITY, false))
        val nostr = Costed(TransportCategory.INTERNET, TransportCost(LatencyClass.MEDIUM, ImpactLevel.LOW, PrivacyExposure.INTERNET_METADATA, true))
        val down = Costed(TransportCategory.VIRTUAL, TransportCost(LatencyClass.FAST, ImpactLevel.LOW, PrivacyExposure.LOCAL_PROXIMITY, false), available = false)
        // The internet link comes first in the input, so results that begin with ble show the
        // selector orders by cost rather than by input order; the unavailable VIRTUAL link is left
        // out of every result.
        val all = listOf(nostr, down, ble)
        // Non-urgent traffic stays on the local radio even in BRIDGE mode.
        assertEquals(listOf(ble), CostBasedTransportSelector.selectTransports(all, InternetMode.BRIDGE, urgent = false))
        // An urgent message of your own under OWN_MESSAGES may also use the internet link, which
        // is placed after the local radio.
        assertEquals(listOf(ble, nostr), CostBasedTransportSelector.selectTransports(all, InternetMode.OWN_MESSAGES, urgent = true))
        // Relaying a third party's message removes the internet link that OWN_MESSAGES otherwise
        // allows.
        assertEquals(listOf(ble), CostBasedTransportSelector.selectTransports(all, InternetMode.OWN_MESSAGES, urgent = true, isRelayedThirdParty = true))
        assertEquals(listOf(ble), CostBasedTransportSelector.selectTransports(all, InternetMode.OFF, urgent = true))
    }

    @Test
    fun sprayAndWaitHalvesTheBudgetUntilOneCopyIsLeft() {
        val id = Bytes.copyOf(ByteArray(16))
        val budget = SprayAndWaitBudget()
        budget.registerMessage(id)
        // Four handoffs give 3, 1, 1, 0 and one copy stays, so 3+1+1+1 = 6 copies in all, which
        // fits giving away half the remaining count rounded down each time: 6 to 3, 3 to 1, 2 to
        // 1, then 1 to 0, so the last copy is kept.
        assertEquals(listOf(3, 1, 1, 0), List(4) { budget.allocateForRelayHandoff(id) })
        assertEquals(1, budget.remainingCopies(id))
        // Marking delivery drops the remaining copies to zero, so no further handoffs are
        // budgeted.
        budget.markDelivered(id)
        assertEquals(0, budget.remainingCopies(id))
    }

    @Test
    fun largeTransfersGoOnlyOverWifiOrAFullInternetLink() {
        // Wi-Fi qualifies even with internet OFF; the internet link qualifies only when the mode
        // is not OFF and it is not flagged as a slow satellite link; BLE is refused.
        assertTrue(LargeTransferPolicy.isEligibleForLargeTransfer(TransportKind.WIFI, InternetMode.OFF))
        assertTrue(LargeTransferPolicy.isEligibleForLargeTransfer(TransportKind.INTERNET_NOSTR, InternetMode.OWN_MESSAGES))
        assertFalse(LargeTransferPolicy.isEligibleForLargeTransfer(TransportKind.INTERNET_NOSTR, InternetMode.OFF))
        assertFalse(LargeTransferPolicy.isEligibleForLargeTransfer(TransportKind.INTERNET_NOSTR, InternetMode.BRIDGE, isSatelliteSlowLink = true))
        assertFalse(LargeTransferPolicy.isEligibleForLargeTransfer(TransportKind.BLE, InternetMode.BRIDGE))
    }

    @Test
    fun loraFramesFitTheRadioAndSpendTheirHops() {
        val frames = LoraNarrowLinkProfile.fragmentForLora(Bytes.copyOf(ByteArray(16)), 1, 0L, ByteArray(448))
        // 448 payload bytes become frames of 200, 200 and 144 bytes; 544 minus 448 leaves 96,
        // which fits 32 bytes of overhead per frame carrying 168, 168 and 112 payload bytes.
        assertEquals(listOf(200, 200, 144), frames.map { it.size })
        // Byte 4 of a fresh frame holds the hop count, starting at 3.
        assertEquals(3, frames[0][4].toInt())
        // Each clamp returns a frame whose byte 4 is one lower; a frame with 1 left gives null, so
        // it is not relayed again.
        val relayed = LoraNarrowLinkProfile.clampTtlForLoraRelay(frames[0])!!
        assertEquals(2, relayed[4].toInt())
        assertEquals(1, LoraNarrowLinkProfile.clampTtlForLoraRelay(relayed)!![4].toInt())
        assertNull(LoraNarrowLinkProfile.clampTtlForLoraRelay(LoraNarrowLinkProfile.clampTtlForLoraRelay(relayed)!!))
        val crypto = LazySodiumAndroidBackend()
        // The dedupe digest is equal before and after a relay, so a frame that comes back with a
        // lower hop count is still seen as a duplicate.
        assertEquals(WireFrameCodec.computeDedupeContentDigest(crypto, frames[0]), WireFrameCodec.computeDedupeContentDigest(crypto, relayed))
    }

    @Test
    fun tinyAudioFramesRoundTripAndCatchCorruption() {
        val frame = TinyAudioFrame(TinyAudioFrameType.SHORT_TEXT, Bytes.copyOf(byteArrayOf(1, 2, 3, 4)), Bytes.copyOf("ping".toByteArray()))
        val raw = TinyAudioFrameCodec.encode(frame)
        // A four-byte id with the four bytes of "ping" encodes to 13 bytes, and decoding gives
        // back an equal frame.
        assertEquals(13, raw.size)
        assertEquals(frame, TinyAudioFrameCodec.decode(raw))
        // The CRC routine is checked against the usual test input "123456789" and its expected
        // value.
        assertEquals(0x29B1, TinyAudioFrameCodec.crc16Ccitt("123456789".toByteArray()))
        // Zeroing byte 8 and cutting the frame to 9 bytes must both make decode throw
        // IllegalArgumentException instead of returning a frame.
        assertThrows(IllegalArgumentException::class.java) { TinyAudioFrameCodec.decode(raw.copyOf().also { it[8] = 0 }) }
        assertThrows(IllegalArgumentException::class.java) { TinyAudioFrameCodec.decode(raw.copyOf(9)) }
    }
}
