/*
 * Runs two LanAutoMeshTransport instances over loopback TCP with UDP discovery off, so peers come
 * only from registerDirectPeer. It checks delivery in both directions, the frame size limit, that
 * direct peers outlive the beacon lifetime, and that a peer which stops answering is dropped after
 * a failed send while the others stay.
 */
package com.welvator.transport.wifi

import com.welvator.core.transport.PeerId
import com.welvator.core.transport.SendResult
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LanAutoMeshTransportTest {
    @Test
    fun twoNodesOnLoopbackExchangeAFrameOverTcp() = runBlocking {
        var nowMs = 1_000_000L
        // Port 0 takes an ephemeral port, which boundTcpPort reports back; only a runs on the test
        // clock.
        val a = LanAutoMeshTransport(tcpPort = 0, enableUdpDiscovery = false, clockMs = { nowMs })
        val b = LanAutoMeshTransport(tcpPort = 0, enableUdpDiscovery = false)
        a.start()
        b.start()
        try {
            // No peers are registered yet, so send is Unavailable.
            assertEquals(SendResult.Unavailable, a.send("x".toByteArray(), null))
            val loopback = InetAddress.getLoopbackAddress().hostAddress
            a.registerDirectPeer("node-b", loopback, b.boundTcpPort)
            b.registerDirectPeer("node-a", loopback, a.boundTcpPort)
            assertTrue(a.isAvailable.value)
            // Past the 15 s peer lifetime: no beacon refreshes a direct peer, and it stays.
            nowMs += 20_000L

            val atB = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { b.inboundFrames.first() } }
            assertEquals(SendResult.Sent, a.send("over lan".toByteArray(), null))
            assertArrayEquals("over lan".toByteArray(), atB.await().bytes)

            val atA = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { a.inboundFrames.first() } }
            assertEquals(SendResult.Sent, b.send("back".toByteArray(), null))
            assertArrayEquals("back".toByteArray(), atA.await().bytes)
            // 481 bytes is refused as a PermanentFailure.
            assertTrue(a.send(ByteArray(481), null) is SendResult.PermanentFailure)

            // A peer that no longer answers is dropped after a failed send; the others stay.
            val deadPort = ServerSocket(0).use { it.localPort }
            a.registerDirectPeer("node-gone", loopback, deadPort)
            assertTrue(a.send("gone".toByteArray(), PeerId("node-gone")) is SendResult.TransientFailure)
            // Only node-b remains, because node-gone was removed after its failed send.
            assertEquals(setOf(PeerId("node-b")), a.connectedPeers.value)
        } finally {
            a.stop()
            b.stop()
        }
    }
}
