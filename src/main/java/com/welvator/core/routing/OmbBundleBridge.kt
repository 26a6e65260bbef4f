/*
 * Moves queued encrypted frames between the queue store and signed offline bundles, and feeds
 * imported or external frames into the mesh router. Export gathers deduplicated pending fragments
 * and signs them with the key store. Import validates the bundle, replays each frame through the
 * router under one shared peer id, and reports telemetry deltas taken around the replay.
 */
package com.welvator.core.routing

import com.welvator.core.bundle.OmbBundleCodec
import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.KeyStore
import com.welvator.core.crypto.OmniClock
import com.welvator.core.envelope.WireFrameCodec
import com.welvator.core.store.Bytes
import com.welvator.core.store.QueueStore
import com.welvator.core.transport.InboundFrame
import com.welvator.core.transport.PeerId
import com.welvator.core.transport.TransportId
import java.io.IOException

/**
 * Bridges OMB bundle IO with router/store state for offline sneakernet workflows.
 */
class OmbBundleBridge(
    private val crypto: CryptoBackend,
    private val clock: OmniClock,
    private val keyStore: KeyStore,
    private val queueStore: QueueStore,
    private val router: MeshRouter
) {
    /**
     * Walks pending entries in store order, skips expired ones, and keeps only the first fragment
     * seen per content digest, so the result never exceeds maxEntries; a maxEntries of 0 yields an
     * empty list.
     */
    suspend fun collectPendingEncryptedFrames(maxEntries: Int = OmbBundleCodec.MAX_ENTRIES): List<Bytes> {
        val nowWall = clock.nowWallMs()
        val entries = queueStore.listPendingEntries(nowWall, maxEntries)
        val seenDigests = linkedSetOf<Bytes>()
        val out = ArrayList<Bytes>()
        for (entry in entries) {
            // Expiry is rechecked against the same wall time, and an expiresAtMs equal to now
            // counts as expired.
            if (entry.expiresAtMs <= nowWall || out.size >= maxEntries) continue
            for (frag in queueStore.getFragments(entry.msgId)) {
                if (out.size >= maxEntries) break
                val digest = WireFrameCodec.computeDedupeContentDigest(crypto, frag.frameBytes.toByteArray())
                // The linked set's add returns false for a digest already seen, so the repeat
                // fragment is dropped.
                if (seenDigests.add(digest)) out += frag.frameBytes
            }
        }
        return out
    }

    @Throws(IOException::class)
    suspend fun exportPendingOmbBundle(retentionMs: Long = DEFAULT_RETENTION_MS): ByteArray {
        val frames = collectPendingEncryptedFrames()
        // An empty queue throws IllegalArgumentException instead of producing an empty bundle.
        require(frames.isNotEmpty()) { "No queued encrypted messages available to export" }
        val nowWallMs = clock.nowWallMs()
        return OmbBundleCodec.exportSignedBundle(crypto, keyStore, frames, nowWallMs, retentionMs)
    }

    suspend fun importOmbBundle(rawBundle: ByteArray, transportId: TransportId = TransportId.SNEAKERNET): OmbImportReport {
        val nowWall = clock.nowWallMs()
        val bundle = OmbBundleCodec.importAndValidateBundle(crypto, rawBundle, nowWall)
        // The report counts are after minus before, so any other router activity between the two
        // snapshots is included too.
        val before = router.telemetry()
        // Every frame shares one peer id, made of the wire name and the first 12 hex characters of
        // the exporter's Ed25519 key, for example "<wireName>:ab12cd34ef56".
        val peer = PeerId("${transportId.wireName}:${bundle.exporterEd25519Pk.toHexLower().take(12)}")
        for (frame in bundle.frames) {
            router.onInboundFrame(
                InboundFrame(
                    transportId = transportId,
                    bytes = frame.toByteArray(),
                    fromPeer = peer,
                    receivedAtMonotonicMs = clock.nowMonotonicMs(),
                    receivedAtWallMs = clock.nowWallMs(),
                ),
                rateLimited = false,
            )
        }
        val after = router.telemetry()
        return OmbImportReport(
            validatedFrames = bundle.frames.size,
            newlyDeliveredMessages = after.messagesDelivered - before.messagesDelivered,
            newlyVerifiedReceipts = after.receiptsVerified - before.receiptsVerified,
            framesRelayed = after.framesRelayed - before.framesRelayed,
            duplicatesDropped = after.duplicateFragmentsDropped - before.duplicateFragmentsDropped
        )
    }

    /**
     * Sends one raw frame straight to the router without bundle validation, and uses peerHint
     * verbatim as the peer id.
     */
    suspend fun ingestExternalWireFrame(transportId: TransportId, rawFrame: ByteArray, peerHint: String) {
        router.onInboundFrame(
            InboundFrame(
                transportId = transportId,
                bytes = rawFrame,
                fromPeer = PeerId(peerHint),
                receivedAtMonotonicMs = clock.nowMonotonicMs(),
                receivedAtWallMs = clock.nowWallMs(),
            )
        )
    }

    companion object {
        /**
         * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val DEFAULT_RETENTION_MS: Long = 7L * 24L * 60L * 60L * 1_000L
    }
}
