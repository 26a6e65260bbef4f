/*
 * Collects scanned animated QR frames for one transfer and locks the transfer identity to the
 * first frame that parses. Once enough distinct frame indexes arrive, it asks a decoder bridge to
 * rebuild the payload. Each state change publishes a new progress snapshot through a StateFlow.
 * While paused or after completion, scans are not decoded and the cached result is returned; reset
 * clears everything for the next transfer. The companion splits a payload into LT fountain frames
 * with extra repair frames, and builds a bridge that checks length and SHA-256.
 */
package com.welvator.transport.qr

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.fountain.FountainFrame
import com.welvator.core.fountain.LtFountainDecoder
import com.welvator.core.fountain.LtFountainEncoder
import com.welvator.core.store.Bytes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Controller for animated fountain QR receive sessions.
 *
 * Accepts raw scanned QR strings, hands the collected frames to a [FountainDecoderBridge]
 * and exposes [progress].
 */
class AnimatedQrTransferController(
    private val decoderBridge: FountainDecoderBridge,
) {
    /**
     * The transfer identity is copied from the first frame that parses, and null means no frame
     * has been accepted yet.
     */
    private var activeTransferId: String? = null
    private var activeTotalLength: Int = 0
    private var activeHashHex: String = ""
    private var activeMinRequired: Int = 0

    /**
     * Keyed by frameIndex so a repeated scan of the same index is counted once, with insertion
     * order kept.
     */
    private val collectedByIndex = LinkedHashMap<Int, AnimatedQrFrame>()

    private val _progress = MutableStateFlow(AnimatedQrReceiveProgress())
    val progress: StateFlow<AnimatedQrReceiveProgress> = _progress.asStateFlow()

    /**
     * Becomes non-null once reconstruction succeeds, after which later scans short-circuit.
     */
    private var completedPayload: ByteArray? = null
    private var paused = false

    fun pause() {
        paused = true
        emitProgress()
    }

    fun resume() {
        paused = false
        emitProgress()
    }

    fun reset() {
        collectedByIndex.clear()
        activeTransferId = null
        activeTotalLength = 0
        activeHashHex = ""
        activeMinRequired = 0
        paused = false
        completedPayload = null
        emitProgress()
    }

    /**
     * Feed raw QR frame text. Returns the reconstructed payload once the transfer is complete, otherwise `null`.
     */
    fun onScannedQrText(qrText: String): ByteArray? {
        // A paused or finished session returns the cached result without decoding, which is null
        // if it was paused before completion.
        if (paused || completedPayload != null) {
            return completedPayload
        }
        // Text that does not parse as a frame is dropped without emitting progress.
        val frame = AnimatedQrFrame.decodeFromQrText(qrText) ?: return completedPayload
        integrateFrame(frame)
        return completedPayload
    }

    private fun integrateFrame(frame: AnimatedQrFrame) {
        // The first frame fixes the identity, length, hash and minimum count, and
        // minRequiredFrames on later frames is never compared.
        if (activeTransferId == null) {
            activeTransferId = frame.transferId
            activeTotalLength = frame.totalLengthBytes
            activeHashHex = frame.expectedHashHex
            activeMinRequired = frame.minRequiredFrames
        }

        // Frames whose identity, length or hash differ from the locked values are dropped
        // silently, with no progress emitted.
        if (frame.transferId != activeTransferId ||
            frame.totalLengthBytes != activeTotalLength ||
            frame.expectedHashHex != activeHashHex
        ) {
            return
        }

        if (collectedByIndex.containsKey(frame.frameIndex)) {
            return
        }

        collectedByIndex[frame.frameIndex] = frame

        // Reconstruction is retried on every new unique frame once the minimum is reached. For
        // example, with 5 blocks it runs at the 5th frame, the 6th, and so on, so frames beyond
        // the block count can still complete decoding.
        if (collectedByIndex.size >= activeMinRequired) {
            completedPayload = decoderBridge.tryReconstruct(
                expectedLengthBytes = activeTotalLength,
                expectedHashHex = activeHashHex,
                frames = collectedByIndex.values.toList(),
            )
        }
        emitProgress()
    }

    private fun emitProgress() {
        _progress.value = AnimatedQrReceiveProgress(
            transferId = activeTransferId,
            receivedUniqueFrames = collectedByIndex.size,
            minRequiredFrames = activeMinRequired,
            totalLengthBytes = activeTotalLength,
            isPaused = paused,
            isComplete = completedPayload != null,
        )
    }

    companion object {
        /** Transport id of the optical QR channel. */
        const val TRANSPORT_ID = "qr-optical"

        /**
         * Splits a payload into animated QR frames.
         *
         * @param payloadBytes full logical payload to transfer
         * @param blockSize fountain source block sizing forwarded to [LtFountainEncoder]
         * @param repairFrameCount extra LT droplets beyond the minimum block count for omission recovery
         */
        fun encodePayloadToQrFrames(
            crypto: CryptoBackend,
            payloadBytes: ByteArray,
            blockSize: Int = 400,
            repairFrameCount: Int = 6,
        ): List<AnimatedQrFrame> {
            val encoder = LtFountainEncoder(
                crypto,
                payloadBytes,
                blockSize,
            )
            // For example, 5 blocks with the default 6 repair frames gives indexes 0 to 10, each
            // tagged minRequiredFrames 5, while a negative repair count adds none.
            val totalEmitted = encoder.blockCount + repairFrameCount.coerceAtLeast(0)
            val tid = encoder.transferId.toHexLower()
            val hashHex = encoder.sha256.toHexLower()
            return (0 until totalEmitted).map { idx ->
                val wire = encoder.generateFrame(idx)
                AnimatedQrFrame(
                    transferId = tid,
                    totalLengthBytes = payloadBytes.size,
                    expectedHashHex = hashHex,
                    frameIndex = idx,
                    minRequiredFrames = encoder.blockCount,
                    payloadBytes = wire.encodeBytes(),
                )
            }
        }

        /** Bridge backed by [LtFountainDecoder] that checks length and SHA-256 of the result. */
        fun coreFountainDecoderBridge(crypto: CryptoBackend): FountainDecoderBridge =
            FountainDecoderBridge { len, hashHex, frames ->
                val decoder = LtFountainDecoder(crypto)
                // A fresh decoder replays the whole collected list on every call, with no state
                // kept between attempts.
                var completed: ByteArray? = null
                for (frame in frames) {
                    // Frames whose bytes fail to parse, or whose addFrame throws, are skipped
                    // rather than failing the attempt.
                    val wire = runCatching { FountainFrame.decodeBytes(frame.payloadBytes) }.getOrNull()
                        ?: continue
                    val plain = runCatching { decoder.addFrame(wire) }.getOrNull()
                    if (plain != null) {
                        completed = plain
                        break
                    }
                }
                // A result with the wrong length or hash becomes null, so the controller keeps
                // collecting frames.
                completed?.takeIf { out ->
                    out.size == len && Bytes.copyOf(crypto.sha256(out)).toHexLower() == hashHex
                }
            }
    }
}
