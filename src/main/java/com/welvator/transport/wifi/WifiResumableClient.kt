/*
 * Sends a file to a receiver over a TCP socket so that an interrupted transfer can resume.
 * prepareTransfer splits the data into a manifest and chunks. sendResumable connects, sends the
 * manifest, reads the receiver's bitmap of chunks it already holds, then sends only the missing
 * chunks, waiting for each acknowledgement before the next. After the last chunk it reads a final
 * frame saying whether the receiver's whole-file check passed. Framing helpers and frame-type
 * constants come from WifiResumableServer, so both sides share that wire format.
 */
package com.welvator.transport.wifi

import com.welvator.core.chunking.ChunkManifest
import com.welvator.core.chunking.ResumableChunkSplitter
import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.store.Bytes
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Client-side socket transfer orchestrator.
 */
class WifiResumableClient(
    private val crypto: CryptoBackend,
    private val chunkSize: Int = 16 * 1024
) {
    /**
     * Builds a fresh splitter on each call; callers keep the returned manifest and chunks and pass
     * them unchanged to sendResumable on every retry.
     */
    fun prepareTransfer(fileName: String, mimeType: String, data: ByteArray): Pair<ChunkManifest, List<Bytes>> {
        val splitter = ResumableChunkSplitter(crypto, chunkSize)
        return splitter.createManifestAndChunks(fileName, mimeType, data)
    }

    suspend fun sendResumable(
        host: String,
        port: Int,
        manifest: ChunkManifest,
        chunks: List<Bytes>,
        disconnectAfterChunksForTest: Int? = null
    ): WifiTransferOutcome = withContext(Dispatchers.IO) {
        // Any exception, such as a connect timeout, read timeout or closed socket, becomes an
        // incomplete outcome reporting zero chunks sent, even if some were acknowledged before the
        // failure.
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                // Each blocking read waits at most 15 s for an acknowledgement or the final frame.
                socket.soTimeout = READ_TIMEOUT_MS

                val out = DataOutputStream(socket.getOutputStream())
                val input = DataInputStream(socket.getInputStream())

                // Send the manifest, then read which chunks the receiver already has.
                WifiResumableServer.writeManifest(out, manifest)
                val remoteBitmap = WifiResumableServer.readBitmap(input)

                streamMissingChunks(input, out, manifest, chunks, remoteBitmap, disconnectAfterChunksForTest)
            }
        }.getOrElse { error ->
            WifiTransferOutcome(
                completed = false,
                chunksSentThisAttempt = 0,
                totalChunks = manifest.chunkCount,
                errorReason = error.message ?: "Wi-Fi socket transfer failed"
            )
        }
    }

    private fun streamMissingChunks(
        input: DataInputStream,
        out: DataOutputStream,
        manifest: ChunkManifest,
        chunks: List<Bytes>,
        remoteBitmap: BooleanArray,
        disconnectAfterChunksForTest: Int?
    ): WifiTransferOutcome {
        var sentCount = 0
        var failureReason: String? = null

        // Indices past the bitmap's length count as missing. For example, bitmap [true, false,
        // true] with 5 chunks leaves indices 1, 3 and 4 to send.
        val pendingIndices = chunks.indices.filter { !(it < remoteBitmap.size && remoteBitmap[it]) }
        for (idx in pendingIndices) {
            if (!sendSingleChunkAndAwaitAck(input, out, idx, chunks[idx].toByteArray())) {
                failureReason = "Chunk $idx rejected by receiver"
                break
            }
            sentCount += 1

            // Stops the loop after the given count, so a test can force an interrupted transfer
            // and then retry.
            if (disconnectAfterChunksForTest != null && sentCount >= disconnectAfterChunksForTest) {
                failureReason = "Simulated disconnect after $sentCount"
                break
            }
        }

        return buildTransferOutcome(input, manifest, sentCount, failureReason)
    }

    private fun sendSingleChunkAndAwaitAck(
        input: DataInputStream,
        out: DataOutputStream,
        idx: Int,
        raw: ByteArray
    ): Boolean {
        out.writeByte(WifiResumableServer.FRAME_CHUNK)
        out.writeInt(idx)
        out.writeInt(raw.size)
        out.write(raw)
        out.flush()

        val ackType = input.readByte().toInt()
        val ackIdx = input.readInt()
        val ackOk = input.readBoolean()
        // A wrong frame type, a mismatched index or a false flag each count as rejection.
        return ackType == WifiResumableServer.FRAME_ACK && ackIdx == idx && ackOk
    }

    private fun buildTransferOutcome(
        input: DataInputStream,
        manifest: ChunkManifest,
        sentCount: Int,
        failureReason: String?
    ): WifiTransferOutcome {
        return if (failureReason != null) {
            WifiTransferOutcome(false, sentCount, manifest.chunkCount, failureReason)
        } else {
            // The final frame is read only when every pending chunk was acknowledged; any type
            // other than FRAME_DONE counts as failed verification.
            val finalType = input.readByte().toInt()
            val finalOk = if (finalType == WifiResumableServer.FRAME_DONE) input.readBoolean() else false
            WifiTransferOutcome(
                completed = finalOk,
                chunksSentThisAttempt = sentCount,
                totalChunks = manifest.chunkCount,
                errorReason = if (finalOk) null else "Final SHA-256 verification failed"
            )
        }
    }

    private companion object {
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 15_000
    }
}
