/*
 * Packs a list of already-encrypted wire frames into one signed container. On import, it checks
 * header bounds, retention, expiry and the Ed25519 signature before walking the frame entries.
 * Export takes the exporter identity and signer from KeyStore, while import needs only
 * CryptoBackend, because the public key travels inside the header it verifies. Both sides build
 * the signing input from the same body bytes, so any change to the header or entry layout must be
 * made in both methods together.
 */
package com.welvator.core.bundle

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.KeyStore
import com.welvator.core.envelope.WireFrameCodec
import com.welvator.core.store.Bytes
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * **`.omb` bundle container**.
 *
 * Layout (big-endian ints):
 * `magic[4] | version u8 | createdAtMs u64 | expiresAtMs u64 | exporterEd25519Pk[32] |
 *  entryCount u32 | repeat(entryLen u16 | frameBytes[...]) ... | signature[64]`.
 *
 * Signature is over `DOMAIN | SHA-256(body before signature)`.
 */
object OmbBundleCodec {
    const val VERSION = 1
    /**
     * This 2 MiB cap covers the whole container, signature included, and is enforced on both
     * export and import.
     */
    const val MAX_BUNDLE_BYTES = 2 * 1024 * 1024
    const val MAX_ENTRIES = 1000
    /**
     * Seven days in milliseconds (604,800,000), the upper bound for expiresAtMs minus createdAtMs.
     */
    const val MAX_RETENTION_MS = 7 * 24 * 60 * 60 * 1000L

    /** ASCII `OMB1`. */
    private val MAGIC = byteArrayOf(0x4f, 0x4d, 0x42, 0x31)
    /**
     * Prefixed to the digest before signing, so the signed bytes carry a label tied to this
     * container type.
     */
    private val SIGN_DOMAIN = "welvator.v1.omb.bundle".toByteArray(Charsets.US_ASCII)

    suspend fun exportSignedBundle(
        crypto: CryptoBackend,
        keyStore: KeyStore,
        encryptedWireFrames: List<Bytes>,
        createdAtMs: Long,
        retentionMs: Long = MAX_RETENTION_MS,
    ): ByteArray {
        require(encryptedWireFrames.isNotEmpty() && encryptedWireFrames.size <= MAX_ENTRIES) {
            "Bundle frame count must be 1..$MAX_ENTRIES"
        }
        // Retention is forced into 1 minute..7 days: a requested 10 s becomes 60,000 ms and 30
        // days becomes 604,800,000 ms.
        val clampedRetention = retentionMs.coerceIn(60_000L, MAX_RETENTION_MS)
        val expiresAtMs = createdAtMs + clampedRetention

        val exporter = keyStore.getOrCreateIdentity()

        val body = ByteArrayOutputStream()
        // fixed-size header
        val headerBuf = ByteBuffer.allocate(4 + 1 + 8 + 8 + 32 + 4).order(ByteOrder.BIG_ENDIAN)
        headerBuf.put(MAGIC)
        headerBuf.put(VERSION.toByte())
        headerBuf.putLong(createdAtMs)
        headerBuf.putLong(expiresAtMs)
        headerBuf.put(exporter.ed25519PublicKey.toByteArray())
        headerBuf.putInt(encryptedWireFrames.size)
        body.write(headerBuf.array())

        for (frame in encryptedWireFrames) {
            val raw = frame.toByteArray()
            // The 32..480 bound matches import's check, and 480 fits the u16 length prefix written
            // next.
            require(raw.size in 32..480) { "Invalid frame size in bundle: ${raw.size}" }
            val lenBuf = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(raw.size.toShort()).array()
            body.write(lenBuf)
            body.write(raw)
        }

        val unsignedBytes = body.toByteArray()
        // Checked before signing, with 64 bytes reserved for the signature appended below.
        require(unsignedBytes.size + 64 <= MAX_BUNDLE_BYTES) { "Bundle exceeds $MAX_BUNDLE_BYTES bytes" }
        val digest = crypto.sha256(unsignedBytes)
        val signInput = SIGN_DOMAIN + digest
        val sig = keyStore.signCanonicalBytes(Bytes.copyOf(signInput)).toByteArray()
        return unsignedBytes + sig
    }

    fun importAndValidateBundle(
        crypto: CryptoBackend,
        rawBundle: ByteArray,
        nowWallMs: Long,
    ): OmbBundle {
        // 121 is the 57-byte header plus the 64-byte signature, the smallest size that can hold
        // the fixed fields.
        require(rawBundle.size in 121..MAX_BUNDLE_BYTES) { "Invalid .omb size: ${rawBundle.size}" }

        val unsignedLen = rawBundle.size - 64
        val unsignedBytes = rawBundle.copyOfRange(0, unsignedLen)
        val signature = rawBundle.copyOfRange(unsignedLen, rawBundle.size)

        val buf = ByteBuffer.wrap(unsignedBytes).order(ByteOrder.BIG_ENDIAN)
        val magic = ByteArray(4)
        buf.get(magic)
        require(magic.contentEquals(MAGIC)) { "Invalid .omb magic header" }
        val version = buf.get().toInt() and 0xff
        require(version == VERSION) { "Unsupported .omb version: $version" }
        val createdAtMs = buf.getLong()
        val expiresAtMs = buf.getLong()
        val exporterPk = ByteArray(32)
        buf.get(exporterPk)
        val entryCount = buf.getInt()
        require(entryCount in 1..MAX_ENTRIES) { "Invalid .omb entry count: $entryCount" }
        // Rejects a declared window that is empty, reversed or longer than seven days, independent
        // of the clamping done on export.
        require(expiresAtMs > createdAtMs && (expiresAtMs - createdAtMs) <= MAX_RETENTION_MS) {
            "Invalid .omb retention window"
        }
        // Allows five minutes of grace past expiry: with expiresAtMs 1,000,000, any nowWallMs up
        // to 1,300,000 is accepted.
        require(expiresAtMs + 5 * 60_000L >= nowWallMs) { "Bundle expired" }

        val digest = crypto.sha256(unsignedBytes)
        val signInput = SIGN_DOMAIN + digest
        // Checked against the key read from this same header, so success shows only that the
        // holder of that key signed it; frames are parsed only after this point.
        val verified = crypto.ed25519VerifyDetached(signature, signInput, exporterPk)
        require(verified) { "Invalid .omb Ed25519 signature" }

        val seenDigests = LinkedHashSet<Bytes>()
        val frames = mutableListOf<Bytes>()
        // Entries are read from the buffer that already consumed the header, so each length prefix
        // follows the previous frame directly.
        repeat(entryCount) {
            require(buf.remaining() >= 2) { "Truncated .omb frame length" }
            val len = buf.short.toInt() and 0xffff
            require(len in 32..480 && buf.remaining() >= len) { "Invalid .omb frame entry length: $len" }
            val frameRaw = ByteArray(len)
            buf.get(frameRaw)
            // Each frame goes through WireFrameCodec with the wall time converted to seconds, and
            // its return value is discarded.
            WireFrameCodec.parseAndValidate(frameRaw, nowWallMs / 1000L)
            val frameDigest = WireFrameCodec.computeDedupeContentDigest(crypto, frameRaw)
            // Frames whose content digest was already seen are dropped silently, so frames may be
            // fewer than entryCount, and first occurrences keep their order.
            if (seenDigests.add(frameDigest)) {
                frames += Bytes.copyOf(frameRaw)
            }
        }
        // Every byte between the header and the signature must belong to a declared entry.
        require(buf.remaining() == 0) { "Trailing bytes in .omb container" }

        return OmbBundle(
            version = version,
            createdAtMs = createdAtMs,
            expiresAtMs = expiresAtMs,
            exporterEd25519Pk = Bytes.copyOf(exporterPk),
            frames = frames,
        )
    }
}
