/*
 * Runs a peer-to-peer frame transport over the local network, where UDP broadcast beacons
 * advertise each node's random token and TCP listen port, and each frame travels on its own short
 * TCP connection. start binds the TCP server, launches the accept loop and, if enabled, the UDP
 * listen and beacon loops. All of these share the peersByToken map: beacons and registerDirectPeer
 * add entries, while stale-peer pruning and failed sends remove them. Every change to that map or
 * to the lifecycle state goes through syncAvailability, which republishes the peer set and
 * availability flows. Received frames are parsed and pushed to inboundFrames.
 */
package com.welvator.transport.wifi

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

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * LAN / Wi-Fi packet mesh transport.
 *
 * Discovery uses UDP broadcast beacons on [udpPort]. Frame delivery uses a blocking
 * [ServerSocket] on [tcpPort] (channel owns the socket; callers get [InboundFrame] only).
 */
class LanAutoMeshTransport(
    private val udpPort: Int = DEFAULT_DISCOVERY_UDP_PORT,
    private val tcpPort: Int = DEFAULT_FRAME_TCP_PORT,
    private val enableUdpDiscovery: Boolean = true,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) : Transport {

    override val id: TransportId = TransportId.WIFI
    override val category: TransportCategory = TransportCategory.LOCAL_RADIO

    // The same limit bounds outbound frames in send and inbound frames in handleInboundClient.
    override fun maxPayloadBytes(): Int = MAX_WIRE_FRAME_BYTES

    override fun estimatedCost(): TransportCost = TransportCost(
        LatencyClass.FAST,
        ImpactLevel.LOW,
        PrivacyExposure.LOCAL_PROXIMITY,
        false,
        false,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Random 8-byte token, hex encoded, identifying this node on the LAN.
    private val localTokenHex: String = ByteArray(8)
        .also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }
    // Keyed by the peer's hex token, so a fresh beacon or direct registration for the same token
    // replaces the old host, port and timestamp.
    private val peersByToken = ConcurrentHashMap<String, DiscoveredLanPeer>()

    private val _state = MutableStateFlow(TransportState.STOPPED)
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    private val _isAvailable = MutableStateFlow(false)
    override val isAvailable: StateFlow<Boolean> = _isAvailable.asStateFlow()

    private val _unavailabilityReason =
        MutableStateFlow(TransportUnavailabilityReason.STOPPED)
    override val unavailabilityReason: StateFlow<TransportUnavailabilityReason> =
        _unavailabilityReason.asStateFlow()

    private val _connectedPeers = MutableStateFlow<Set<PeerId>>(emptySet())
    override val connectedPeers: StateFlow<Set<PeerId>> = _connectedPeers.asStateFlow()

    // Without replay, frames arriving while nobody collects are not kept; the 128 slots only
    // absorb slow collectors.
    private val _inboundFrames =
        MutableSharedFlow<InboundFrame>(extraBufferCapacity = 128)
    override val inboundFrames: SharedFlow<InboundFrame> = _inboundFrames.asSharedFlow()

    @Volatile
    private var udpSocket: DatagramSocket? = null
    @Volatile
    private var serverSocket: ServerSocket? = null
    private var udpListenJob: Job? = null
    private var beaconJob: Job? = null
    private var acceptJob: Job? = null

    /** TCP listen port actually bound (may differ from [tcpPort] when ephemeral). */
    val boundTcpPort: Int
        get() = serverSocket?.localPort ?: -1

    override suspend fun start() {
        // A repeated start while already running does nothing.
        if (_state.value == TransportState.RUNNING) return
        _state.value = TransportState.STARTING
        // If neither the configured nor an ephemeral port can be bound, the transport still
        // reports RUNNING with no listener or discovery, so nothing arrives inbound but sends to
        // directly registered peers can go out.
        val serverSocket = openTcpServer() ?: run {
            _state.value = TransportState.RUNNING
            syncAvailability()
            return
        }
        this.serverSocket = serverSocket
        acceptJob = scope.launch {
            acceptLoop(serverSocket)
        }
        if (enableUdpDiscovery) {
            // Beacons advertise the port actually bound, which differs from tcpPort after the
            // ephemeral fallback.
            startUdpDiscovery(actualTcpPort = serverSocket.localPort)
        }
        _state.value = TransportState.RUNNING
        syncAvailability()
    }

    override suspend fun stop() {
        if (_state.value == TransportState.STOPPED) return
        _state.value = TransportState.STOPPING
        // Cancelling the jobs does not wake the blocking accept and receive calls; closing the
        // sockets below makes them throw, which ends both loops.
        acceptJob?.cancel()
        udpListenJob?.cancel()
        beaconJob?.cancel()
        acceptJob = null
        udpListenJob = null
        beaconJob = null
        runCatching { serverSocket?.close() }
        runCatching { udpSocket?.close() }
        serverSocket = null
        udpSocket = null
        // Peers are cleared before the state becomes STOPPED, so the sync reports an empty peer
        // set with reason STOPPED.
        peersByToken.clear()
        _state.value = TransportState.STOPPED
        syncAvailability()
    }

    /**
     * Registers a known LAN peer endpoint, replacing any entry with the same token. No beacon
     * refreshes a direct peer, so it is never pruned as stale; a failed send still drops it.
     */
    fun registerDirectPeer(peerToken: String, host: String, port: Int) {
        if (peerToken.isBlank() || peerToken == localTokenHex) return
        peersByToken[peerToken] = DiscoveredLanPeer(
            token = peerToken,
            host = host,
            port = port,
            lastSeenMs = Long.MAX_VALUE,
        )
        syncAvailability()
    }

    override suspend fun send(frame: ByteArray, peer: PeerId?): SendResult {
        // Pruning runs first, so expired peers are never chosen as targets, even for frames that
        // are then rejected by size.
        pruneStalePeers()
        if (frame.isEmpty() || frame.size > MAX_WIRE_FRAME_BYTES) {
            return SendResult.PermanentFailure(
                "LAN frame size ${frame.size} outside 1..$MAX_WIRE_FRAME_BYTES",
            )
        }
        if (_state.value != TransportState.RUNNING) return SendResult.Unavailable
        // The copy keeps later changes the caller makes to its array out of the bytes being
        // written.
        return dispatchToTargets(frame.copyOf(), peer)
    }

    private suspend fun dispatchToTargets(frame: ByteArray, peer: PeerId?): SendResult =
        withContext(Dispatchers.IO) {
            // A named peer is looked up by its token; an unknown token gives no targets and
            // therefore Unavailable. A null peer broadcasts to every known peer.
            val targets = if (peer != null) {
                peersByToken[peer.value]?.let { listOf(it) } ?: emptyList()
            } else {
                peersByToken.values.toList()
            }
            if (targets.isEmpty()) return@withContext SendResult.Unavailable
            // Peers are tried one after another, so the total time grows with each connect
            // timeout. With three targets where one fails, delivered is 2, the result is Sent, and
            // the failed peer has been removed.
            val delivered = targets.count { target ->
                sendFrameOverTcp(target, frame)
            }
            when {
                delivered > 0 -> SendResult.Sent
                else -> SendResult.TransientFailure("LAN TCP send failed")
            }
        }

    private fun sendFrameOverTcp(target: DiscoveredLanPeer, frame: ByteArray): Boolean =
        try {
            // Header is big-endian: 4-byte magic, 2-byte token length (16 for the hex token), the
            // ASCII token, a 4-byte frame length, then the frame. The socket is closed after each
            // frame.
            Socket().use { socket ->
                socket.connect(
                    InetSocketAddress(target.host, target.port),
                    CONNECT_TIMEOUT_MS,
                )
                socket.soTimeout = SOCKET_TIMEOUT_MS
                val out = DataOutputStream(socket.getOutputStream())
                val senderToken = localTokenHex.toByteArray(Charsets.US_ASCII)
                out.writeInt(FRAME_MAGIC)
                out.writeShort(senderToken.size)
                out.write(senderToken)
                out.writeInt(frame.size)
                out.write(frame)
                out.flush()
            }
            true
        } catch (_: Throwable) {
            // Any failure removes the peer, direct registrations included, until a beacon or a new
            // registration adds it back.
            peersByToken.remove(target.token)
            syncAvailability()
            false
        }

    private fun openTcpServer(): ServerSocket? =
        runCatching {
            ServerSocket().apply {
                reuseAddress = true
                // reuseAddress is set before bind so a restart can bind the port again while an
                // earlier connection on it is still lingering.
                bind(InetSocketAddress(tcpPort))
            }
        }.getOrElse {
            // Fall back to an ephemeral port.
            runCatching {
                ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(0))
                }
            }.getOrNull()
        }

    private suspend fun acceptLoop(server: ServerSocket) {
        // Ends when the scope is cancelled or when stop closes the server, which makes accept
        // throw.
        while (scope.isActive && !server.isClosed) {
            val client = try {
                server.accept()
            } catch (_: Throwable) {
                break
            }
            // Each client gets its own coroutine, so a slow sender does not hold up accepting
            // others.
            scope.launch {
                handleInboundClient(client)
            }
        }
    }

    private fun handleInboundClient(socket: Socket) {
        runCatching {
            socket.use { client ->
                client.soTimeout = SOCKET_TIMEOUT_MS
                val input = DataInputStream(client.getInputStream())
                val magic = input.readInt()
                val tokenLen = input.readUnsignedShort()
                // Returning inside use still closes the socket; malformed headers are dropped
                // without a reply.
                if (magic != FRAME_MAGIC) return
                if (tokenLen !in 1..64) return
                val tokenBytes = ByteArray(tokenLen)
                input.readFully(tokenBytes)
                val senderToken = String(tokenBytes, Charsets.US_ASCII)
                val frameLen = input.readInt()
                if (frameLen !in 1..MAX_WIRE_FRAME_BYTES) return
                val frame = ByteArray(frameLen)
                input.readFully(frame)
                val now = clockMs()
                // tryEmit never suspends; if the buffer is full the frame is dropped. The sender
                // token is used as sent in the header, and both timestamps are the same receive
                // time.
                _inboundFrames.tryEmit(
                    InboundFrame(
                        TransportId.WIFI,
                        frame,
                        PeerId(senderToken),
                        now,
                        now,
                    ),
                )
            }
        }
    }

    private fun startUdpDiscovery(actualTcpPort: Int) {
        val sock = runCatching {
            // Created unbound so reuseAddress can be set before bind, letting several listeners on
            // one host share the discovery port.
            DatagramSocket(null).apply {
                reuseAddress = true
                broadcast = true
                // The timeout wakes receive periodically so the loop can recheck isActive and
                // isClosed.
                soTimeout = UDP_RECEIVE_TIMEOUT_MS
                bind(InetSocketAddress(udpPort))
            }
        }.getOrNull() ?: return
        udpSocket = sock
        udpListenJob = scope.launch {
            udpReceiveLoop(sock)
        }
        beaconJob = scope.launch {
            udpBeaconLoop(sock, actualTcpPort)
        }
    }

    private suspend fun udpReceiveLoop(sock: DatagramSocket) {
        // One 64-byte buffer is reused for every packet; only the first BEACON_SIZE bytes are
        // parsed.
        val buf = ByteArray(64)
        while (scope.isActive && !sock.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            val received = runCatching {
                sock.receive(packet)
                true
            }.getOrDefault(false)
            // Receive timeouts and errors land here and simply start the next wait.
            if (!received) continue
            if (packet.length < BEACON_SIZE) continue
            parseBeacon(packet)
        }
    }

    private fun parseBeacon(packet: DatagramPacket) {
        // Layout: bytes 0-5 magic, 6-13 token, 14-15 TCP port big-endian; bytes 0xC0 0x02 give
        // (192 shl 8) or 2 = 49154.
        val data = packet.data
        if (!BEACON_MAGIC.indices.all { data[it] == BEACON_MAGIC[it] }) return
        val remoteToken = data.copyOfRange(6, 14).joinToString("") {
            "%02x".format(it)
        }
        val remotePort = ((data[14].toInt() and 0xff) shl 8) or (data[15].toInt() and 0xff)
        // The host comes from the datagram's source address, not from the beacon body.
        val remoteHost = packet.address?.hostAddress ?: return
        // Our own broadcasts come back on the same port and are dropped here by token.
        if (remoteToken == localTokenHex) return
        // The unsigned 16-bit read can only yield 0..65535, so this check rejects only port 0.
        if (remotePort !in 1..65535) return
        peersByToken[remoteToken] = DiscoveredLanPeer(
            token = remoteToken,
            host = remoteHost,
            port = remotePort,
            lastSeenMs = clockMs(),
        )
        syncAvailability()
    }

    private suspend fun udpBeaconLoop(sock: DatagramSocket, actualTcpPort: Int) {
        // Built once, since the token and port stay fixed for the socket's lifetime.
        val beaconBytes = buildBeaconBytes(actualTcpPort)
        while (scope.isActive && !sock.isClosed) {
            // Pruning runs each tick; with a 3 s interval and 15 s TTL a discovered peer survives
            // about five missed beacons.
            pruneStalePeers()
            for (bcast in localBroadcastAddresses()) {
                // A failed send to one broadcast address does not stop the others or the loop.
                runCatching {
                    sock.send(
                        DatagramPacket(beaconBytes, beaconBytes.size, bcast, udpPort),
                    )
                }
            }
            delay(BEACON_INTERVAL_MS)
        }
    }

    private fun buildBeaconBytes(actualTcpPort: Int): ByteArray {
        // Turns the 16 hex characters back into the 8 raw bytes, so the beacon carries the same
        // token that parseBeacon re-encodes.
        val tokenBytes = localTokenHex.chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()
        return ByteBuffer.allocate(BEACON_SIZE)
            .put(BEACON_MAGIC)
            .put(tokenBytes)
            .putShort(actualTcpPort.toShort())
            .array()
    }

    private fun localBroadcastAddresses(): List<InetAddress> =
        runCatching {
            // The linked set removes duplicate broadcast addresses shared by several interfaces
            // and keeps interface order.
            val out = linkedSetOf<InetAddress>()
            for (iface in NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()) {
                if (!iface.isUp || iface.isLoopback) continue
                for (ifaceAddr in iface.interfaceAddresses) {
                    val broadcast = ifaceAddr.broadcast ?: continue
                    if (broadcast is Inet4Address) {
                        out.add(broadcast)
                    }
                }
            }
            if (out.isEmpty()) {
                // Falls back to the IPv4 limited broadcast address when no interface reports one.
                out.add(InetAddress.getByName("255.255.255.255"))
            }
            out.toList()
        }.getOrElse { emptyList() }

    private fun pruneStalePeers() {
        val cutoff = clockMs() - PEER_TTL_MS
        // With clock 100000 the cutoff is 85000; a peer last seen at 84000 is removed, one seen at
        // 85000 stays.
        val removed = peersByToken.entries.removeIf { it.value.lastSeenMs < cutoff }
        if (removed) {
            syncAvailability()
        }
    }

    private fun syncAvailability() {
        // Derives the whole public view from the peer map and lifecycle state, so it must run
        // after every change to either.
        val peerIds = peersByToken.keys.map { PeerId(it) }.toSet()
        _connectedPeers.value = peerIds
        val running = _state.value == TransportState.RUNNING
        // Available only while running with at least one peer; stopped takes precedence over no
        // peers when choosing the reason.
        _isAvailable.value = running && peerIds.isNotEmpty()
        _unavailabilityReason.value = when {
            !running -> TransportUnavailabilityReason.STOPPED
            peerIds.isEmpty() -> TransportUnavailabilityReason.NO_PEERS
            else -> TransportUnavailabilityReason.NONE
        }
    }

    private data class DiscoveredLanPeer(
        val token: String,
        val host: String,
        val port: Int,
        val lastSeenMs: Long,
    )

    companion object {
        /**
         * Default ports are fixed so nodes find each other without configuration.
         */
        const val MAX_WIRE_FRAME_BYTES = 480
        const val DEFAULT_DISCOVERY_UDP_PORT = 49_153
        const val DEFAULT_FRAME_TCP_PORT = 49_154
        private const val FRAME_MAGIC = 0x4F4D4C31 // "OML1"
        private val BEACON_MAGIC = "OMLAN1".toByteArray(Charsets.US_ASCII)
        /**
         * Magic, raw token and port: 6 + 8 + 2 = 16 bytes.
         */
        private const val BEACON_SIZE = 6 + 8 + 2
        private const val BEACON_INTERVAL_MS = 3_000L
        /**
         * Five times the beacon interval, so a few lost broadcasts do not drop a peer.
         */
        private const val PEER_TTL_MS = 15_000L
        private const val CONNECT_TIMEOUT_MS = 2_000
        private const val SOCKET_TIMEOUT_MS = 3_000
        private const val UDP_RECEIVE_TIMEOUT_MS = 1_500
    }
}
