/*
 * Runs a TCP server that receives a file in chunks over Wi-Fi and lets a client that drops resume
 * where it left off. Each accepted socket is handled in its own coroutine: it reads a manifest
 * header, looks up or creates the receiver for that transfer id in a shared map, sends back which
 * chunks are already held, then reads and acknowledges chunk frames until none are missing.
 * Receivers stay in the map across connections, so a client that reconnects with the same transfer
 * id continues against the same receipt state. A finished transfer is assembled, stored by id and
 * handed to the completion callback. The companion's codec functions define the header and bitmap
 * framing that both sides use.
 */
package com.welvator.transport.wifi

import com.welvator.core.chunking.ChunkManifest
import com.welvator.core.chunking.ResumableChunkReceiver
import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.store.Bytes
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Wi-Fi chunk stream server.
 *
 * Wire protocol (big-endian, as written by [DataOutputStream]):
 *
 * 1. Client connects, sends a [ChunkManifest] header frame.
 * 2. Server responds with the receipt bitmap (chunk count, then one boolean per chunk).
 * 3. Client sends FRAME_CHUNK frames for each missing chunk.
 * 4. Server ACKs each chunk (FRAME_ACK + int index + accepted flag).
 * 5. When no chunks are missing, server sends FRAME_DONE + success flag.
 */
class WifiResumableServer(
    private val crypto: CryptoBackend,
    val coordinator: WifiUpgradeCoordinator = WifiUpgradeCoordinator(),
    private val onTransferCompleted: suspend (ChunkManifest, ByteArray) -> Unit = { _, _ -> },
) {
    // Shared by every client handler; computeIfAbsent makes concurrent connections for one
    // transfer id share a single receiver. Nothing here removes entries, so a receiver stays after
    // its transfer completes.
    private val activeReceivers = ConcurrentHashMap<Bytes, ResumableChunkReceiver>()
    // Assembled files keyed by transfer id; a later completion with the same id overwrites the
    // earlier one.
    private val completedFiles = ConcurrentHashMap<Bytes, ByteArray>()
    // Volatile so that reads from other threads, such as boundPort, see the socket set by start or
    // cleared by stop.
    @Volatile
    private var serverSocket: ServerSocket? = null
    private var acceptJob: Job? = null

    // Returns -1 whenever the server is not listening.
    val boundPort: Int get() = serverSocket?.localPort ?: -1

    // Returns a copy so callers cannot change the stored bytes, and null until the transfer
    // completes.
    fun completedBytesFor(transferId: Bytes): ByteArray? = completedFiles[transferId]?.copyOf()

    // Returns an empty list both for an unknown id and for a receiver that already holds every
    // chunk.
    fun missingChunksFor(transferId: Bytes): List<Int> =
        activeReceivers[transferId]?.missingChunkIndices() ?: emptyList()

    // A second call while running returns the existing port. The returned value is the port
    // actually bound, which matters when port 0 is passed. A bind failure throws before
    // serverSocket is set.
    fun start(scope: CoroutineScope, port: Int = DEFAULT_TRANSFER_PORT): Int {
        if (serverSocket != null) return boundPort
        val socket = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(port))
        }
        serverSocket = socket
        acceptJob = scope.launch(Dispatchers.IO) {
            // accept blocks, and closing the socket in stop makes it throw; runCatching turns that
            // into null, which breaks the loop.
            while (isActive && !socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // A client that drops mid-exchange fails only its own handler, not the accept loop.
                launch(Dispatchers.IO) { runCatching { handleClient(client) } }
            }
        }
        return socket.localPort
    }

    fun stop() {
        // Cancelling alone would not unblock accept, so the socket is also closed. Handlers are
        // children of this job and are cancelled with it.
        acceptJob?.cancel()
        acceptJob = null
        runCatching { serverSocket?.close() }
        serverSocket = null
    }

    private suspend fun handleClient(socket: Socket) {
        // use closes the client socket on every exit, including early returns and exceptions.
        socket.use { client ->
            client.soTimeout = SOCKET_TIMEOUT_MS
            val input = DataInputStream(client.getInputStream())
            val output = DataOutputStream(client.getOutputStream())
            // A malformed or truncated header closes the connection with no reply.
            val manifest = runCatching { readManifest(input) }.getOrNull() ?: return
            val receiver =
                activeReceivers.computeIfAbsent(manifest.transferId) {
                    ResumableChunkReceiver(crypto, manifest)
                }
            // The coordinator is told the chunks already held before the bitmap goes to the
            // client.
            syncCoordinatorStart(manifest, receiver)
            writeBitmap(output, receiver.receiptBitmap())
            receiveMissingChunks(input, output, manifest, receiver)
        }
    }

    private fun syncCoordinatorStart(manifest: ChunkManifest, receiver: ResumableChunkReceiver) {
        val bitmap = receiver.receiptBitmap()
        // Turns the bitmap into held indices; for example [true, false, true] gives {0, 2}. This
        // runs on every connection, so each reconnect begins the upgrade again with current
        // progress.
        val alreadyHave = bitmap.indices.filter { bitmap[it] }.toSet()
        coordinator.beginUpgrade(
            peerHint = "wifi-direct",
            manifest = ResumableTransferManifest(
                transferId = manifest.transferId.toHexLower(),
                totalBytes = manifest.totalBytes,
                chunkSizeBytes = manifest.chunkSize,
                chunkCount = manifest.chunkCount,
                sha256Hex = manifest.totalHashSha256.toHexLower(),
            ),
            previouslyReceivedChunks = alreadyHave,
        )
        coordinator.onWifiLinkConnected()
    }

    private suspend fun receiveMissingChunks(
        input: DataInputStream,
        output: DataOutputStream,
        manifest: ChunkManifest,
        receiver: ResumableChunkReceiver,
    ) {
        var keepRunning = true
        while (keepRunning && receiver.missingChunkIndices().isNotEmpty()) {
            keepRunning = readAndAckSingleChunk(input, output, receiver)
        }
        // A frame that could not be read ends the session without FRAME_DONE, and the receiver
        // keeps its progress for a later reconnect.
        if (!keepRunning) return
        val assembled = receiver.assembleIfComplete()
        // A null result from assembleIfComplete is reported to the client as success false.
        val success = assembled != null
        output.writeByte(FRAME_DONE)
        output.writeBoolean(success)
        output.flush()
        // If writing FRAME_DONE throws, the exception leaves this method before the file is stored
        // or the callback runs.
        if (assembled != null) {
            completedFiles[manifest.transferId] = assembled
            onTransferCompleted(manifest, assembled)
        }
    }

    // Returns true when a whole chunk frame was read, whether or not the receiver accepted it.
    // Each field is read only if the one before it succeeded, so the stream position is unknown
    // after a failure, and the caller stops.
    private fun readAndAckSingleChunk(
        input: DataInputStream,
        output: DataOutputStream,
        receiver: ResumableChunkReceiver,
    ): Boolean {
        val frameType = runCatching { input.readByte().toInt() }.getOrNull()
        val index = if (frameType == FRAME_CHUNK) runCatching { input.readInt() }.getOrNull() else null
        val length = if (index != null) runCatching { input.readInt() }.getOrNull() else null
        // A length of zero, a negative length, or a length above MAX_CHUNK_BYTES skips the payload
        // read, so the session ends after the ack.
        val data = if (length != null && length in 1..MAX_CHUNK_BYTES) {
            runCatching { ByteArray(length).also { input.readFully(it) } }.getOrNull()
        } else {
            null
        }
        val accepted = if (index != null && data != null) {
            receiver.acceptChunk(index, data)
        } else {
            false
        }
        // Only chunks the receiver accepted move the coordinator's progress forward.
        if (accepted && index != null) {
            coordinator.recordChunkReceived(index)
        }
        // A chunk frame is acknowledged even when its payload could not be read.
        if (index != null) {
            runCatching {
                output.writeByte(FRAME_ACK)
                output.writeInt(index)
                output.writeBoolean(accepted)
                output.flush()
            }
        }
        // A chunk the receiver rejects still returns true, so the client can resend it on the same
        // connection.
        return index != null && data != null
    }

    companion object {
        const val DEFAULT_TRANSFER_PORT = 49_490
        private const val SOCKET_TIMEOUT_MS = 15_000
        /**
         * Caps a single chunk payload and also bounds totalBytes in readManifest.
         */
        private const val MAX_CHUNK_BYTES = 256 * 1024
        const val FRAME_CHUNK: Int = 2
        const val FRAME_ACK: Int = 3
        const val FRAME_DONE: Int = 4
        const val MAGIC_HEADER = 0x4F4D5731 // "OMW1"

        /**
         * Field order must match readManifest exactly. Hashes are written raw, and readManifest
         * reads 32 bytes for each one.
         */
        internal fun writeManifest(output: DataOutputStream, manifest: ChunkManifest) {
            output.writeInt(MAGIC_HEADER)
            val id = manifest.transferId.toByteArray()
            output.writeInt(id.size)
            output.write(id)
            output.writeUTF(manifest.fileName)
            output.writeUTF(manifest.mimeType)
            output.writeLong(manifest.totalBytes)
            output.writeInt(manifest.chunkSize)
            output.writeInt(manifest.chunkCount)
            manifest.chunkHashesSha256.forEach { output.write(it.toByteArray()) }
            output.write(manifest.totalHashSha256.toByteArray())
            output.flush()
        }

        internal fun readManifest(input: DataInputStream): ChunkManifest {
            val magic = input.readInt()
            require(magic == MAGIC_HEADER) { "Invalid Wi-Fi transfer magic" }
            val idLen = input.readInt()
            // Bounding the peer-supplied length keeps the allocation below small.
            require(idLen in 1..64) { "Invalid transferId length" }
            val idBytes = ByteArray(idLen).also { input.readFully(it) }
            val fileName = input.readUTF()
            val mimeType = input.readUTF()
            val totalBytes = input.readLong()
            val chunkSize = input.readInt()
            val chunkCount = input.readInt()
            // With 4096 chunks of at most 256 KiB each, the check below allows at most 1 GiB in
            // total.
            require(chunkCount in 1..4096) { "Invalid chunkCount" }
            require(chunkSize > 0) { "Invalid chunkSize" }
            // Example: chunkCount 3 and chunkSize 100000 allow totalBytes from 1 to 300000. A
            // chunkSize above MAX_CHUNK_BYTES is clamped only in this bound. toLong keeps the
            // product from overflowing Int.
            require(totalBytes in 1..chunkCount.toLong() * minOf(chunkSize, MAX_CHUNK_BYTES)) {
                "Invalid totalBytes"
            }
            val hashes = ArrayList<Bytes>(chunkCount)
            repeat(chunkCount) {
                val h = ByteArray(32)
                input.readFully(h)
                hashes.add(Bytes.copyOf(h))
            }
            val total = ByteArray(32).also { input.readFully(it) }
            return ChunkManifest(
                transferId = Bytes.copyOf(idBytes),
                fileName = fileName,
                mimeType = mimeType,
                totalBytes = totalBytes,
                chunkSize = chunkSize,
                chunkHashesSha256 = hashes,
                totalHashSha256 = Bytes.copyOf(total),
            )
        }

        /**
         * Writes the count, then one byte for each flag.
         */
        internal fun writeBitmap(output: DataOutputStream, bitmap: BooleanArray) {
            output.writeInt(bitmap.size)
            bitmap.forEach { output.writeBoolean(it) }
            output.flush()
        }

        /**
         * Client-side counterpart of writeBitmap, with the same 4096 limit as chunkCount in
         * readManifest.
         */
        internal fun readBitmap(input: DataInputStream): BooleanArray {
            val size = input.readInt()
            require(size in 1..4096) { "Invalid bitmap count" }
            return BooleanArray(size) { input.readBoolean() }
        }
    }
}
