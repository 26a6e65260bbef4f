/*
 * Tests the resumable Wi-Fi transfer. The client splits data into hashed chunks under a manifest,
 * the server reports which chunks are missing, and a later attempt sends only those. The server's
 * coordinator tracks the session's stage. JUnit makes a new instance for each test, so each test
 * gets its own server, port and prepared 3,500-byte transfer.
 */
package com.welvator.transport.wifi

import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.core.store.Bytes
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WifiResumableTransferTest {
    private val crypto = LazySodiumAndroidBackend()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val server = WifiResumableServer(crypto)
    private val port = server.start(scope, port = 0)
    private val host = InetAddress.getLoopbackAddress().hostAddress!!
    /**
     * Worked example: 3,500 bytes in 1,024-byte chunks gives chunks 0 to 3, the last one 428
     * bytes.
     */
    private val client = WifiResumableClient(crypto, chunkSize = 1024)
    private val data = crypto.randomBytes(3_500)
    private val prepared = client.prepareTransfer("queue.omb", "application/octet-stream", data)

    @After
    fun tearDown() {
        server.stop()
        scope.cancel()
    }

    @Test
    fun interruptedTransferResumesFromTheChunksAlreadyReceived() = runBlocking {
        val (manifest, chunks) = prepared
        // The client disconnects after two chunks, so 0 and 1 arrive and 2 and 3 stay missing.
        val first = client.sendResumable(host, port, manifest, chunks, disconnectAfterChunksForTest = 2)
        assertFalse(first.completed)
        assertEquals(listOf(2, 3), server.missingChunksFor(manifest.transferId))
        // A chunk reported after the session failed leaves it failed.
        server.coordinator.fail("Wi-Fi link lost")
        server.coordinator.recordChunkReceived(2)
        assertEquals(WifiUpgradeStage.FAILED, server.coordinator.state.value.stage)

        val second = client.sendResumable(host, port, manifest, chunks)
        assertTrue(second.errorReason, second.completed)
        // Only the two missing chunks are sent on the second attempt.
        assertEquals(2, second.chunksSentThisAttempt)
        assertArrayEquals(data, server.completedBytesFor(manifest.transferId))
        assertEquals(WifiUpgradeStage.COMPLETED, server.coordinator.state.value.stage)
    }

    @Test
    fun chunkFailingItsHashIsRejectedAndLeftMissing() = runBlocking {
        val (manifest, chunks) = prepared
        // Chunk 1 is replaced with 1,024 zero bytes, so its hash no longer matches the manifest.
        val corrupted = chunks.toMutableList().apply { this[1] = Bytes.copyOf(ByteArray(1024)) }
        // Clients that reset the link before the bitmap is written leave the server accepting.
        repeat(3) {
            // Each raw client writes only the manifest and then closes with linger 0, which resets
            // the connection; the server must still serve the next client.
            Socket(host, port).use { socket ->
                WifiResumableServer.writeManifest(DataOutputStream(socket.getOutputStream().buffered()), manifest)
                socket.setSoLinger(true, 0)
            }
        }
        val outcome = client.sendResumable(host, port, manifest, corrupted)
        assertFalse(outcome.completed)
        assertEquals("Chunk 1 rejected by receiver", outcome.errorReason)
        // Chunk 0 is accepted, and chunk 1 is rejected and left missing together with 2 and 3.
        assertEquals(listOf(1, 2, 3), server.missingChunksFor(manifest.transferId))
    }
}
