/*
 * Turns a byte payload into a fixed-size padded container and back. pack optionally LZ4-compresses
 * the input, then writes a 5-byte big-endian header (codec id, stored length, raw length), the
 * data, and zero padding into the first padding bucket that fits. unpack reverses this and rejects
 * bad input: a wrong bucket size, out-of-range lengths, nonzero padding or an unknown codec. LZ4
 * data goes through decompressLz4, which enforces the same shrink and 16x ratio bounds that pack
 * applies before choosing LZ4.
 */
package com.welvator.core.envelope

import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.jpountz.lz4.LZ4Exception
import net.jpountz.lz4.LZ4Factory

/**
 * LZ4 plaintext container. Max raw 4091; output padded to fixed bucket.
 */
object PlaintextContainerCodec {

    /**
     * Pure-Java LZ4 instances, created once and reused by every pack and unpack call.
     */
    private val safeFactory = LZ4Factory.safeInstance()
    private val safeCompressor = safeFactory.fastCompressor()
    private val safeDecompressor = safeFactory.safeDecompressor()

    @Throws(ProtocolException::class)
    fun pack(protoBytes: ByteArray): PackedPlaintextContainer {
        // Rejects empty input and input over 4091 bytes, which is the same raw bound unpack
        // enforces with uncompressedLen < 4092.
        if (protoBytes.isEmpty() || protoBytes.size > 4091) {
            throw ProtocolException(ProtocolError.PAYLOAD_TOO_LARGE)
        }
        // The buffer is sized to the worst case, so compress always has room even for
        // incompressible input.
        val maxCompressed = safeCompressor.maxCompressedLength(protoBytes.size)
        val compressedBuf = ByteArray(maxCompressed)
        // Compressed output is kept only when strictly shorter and within 16x of its raw length,
        // because unpack rejects LZ4 data that is not smaller or that expands more than 16x.
        val compressedLen = safeCompressor.compress(protoBytes, 0, protoBytes.size, compressedBuf, 0, maxCompressed)
        // codec 1 = LZ4, codec 0 = raw
        val (codecId, payloadData) = if (compressedLen < protoBytes.size && protoBytes.size <= compressedLen * 16) {
            1 to compressedBuf.copyOfRange(0, compressedLen)
        } else {
            0 to protoBytes
        }
        // Picks the first bucket that holds the 5-byte header plus the data. For example, 100 raw
        // bytes that compress to 40 pass both checks, get codec 1, and need a bucket of at least
        // 45 bytes.
        val bucketSize = ProtocolConstants.PADDING_BUCKETS.firstOrNull { payloadData.size + 5 <= it }
            ?: throw ProtocolException(ProtocolError.PAYLOAD_TOO_LARGE)
        val container = ByteArray(bucketSize)
        val buf = ByteBuffer.wrap(container).order(ByteOrder.BIG_ENDIAN)
        buf.put(codecId.toByte())
        // Both lengths fit an unsigned short because input is at most 4091 bytes, and unpack reads
        // them back masked with 0xFFFF.
        buf.putShort(payloadData.size.toShort())
        buf.putShort(protoBytes.size.toShort())
        buf.put(payloadData)
        // padding zeros already 0
        return PackedPlaintextContainer(codecId, payloadData.size, bucketSize, container)
    }

    @Throws(ProtocolException::class)
    fun unpack(containerBytes: ByteArray): UnpackedPlaintextContainer {
        requireProto(containerBytes.size in ProtocolConstants.PADDING_BUCKETS, ProtocolError.INVALID_PADDING_BUCKET)
        val buf = ByteBuffer.wrap(containerBytes).order(ByteOrder.BIG_ENDIAN)
        val codecId = buf.get().toInt() and 0xFF
        val dataLen = buf.short.toInt() and 0xFFFF
        val uncompressedLen = buf.short.toInt() and 0xFFFF
        requireProto(dataLen >= 1, ProtocolError.INVALID_CONTAINER_LEN)
        requireProto(dataLen + 5 <= containerBytes.size, ProtocolError.INVALID_CONTAINER_LEN)
        requireProto(1 <= uncompressedLen && uncompressedLen < 4092, ProtocolError.INVALID_UNCOMPRESSED_LEN)
        // Every byte after the data must be zero, matching the zeros pack leaves in the bucket.
        // When the data fills the bucket, this range is empty.
        requireProto((dataLen + 5 until containerBytes.size).all { containerBytes[it].toInt() == 0 }, ProtocolError.NONZERO_PADDING)
        val data = containerBytes.copyOfRange(5, dataLen + 5)
        return when (codecId) {
            0 -> {
                requireProto(dataLen == uncompressedLen, ProtocolError.RAW_LENGTH_MISMATCH)
                UnpackedPlaintextContainer(codecId, data)
            }
            1 -> {
                val decoded = decompressLz4(data, dataLen, uncompressedLen)
                UnpackedPlaintextContainer(codecId, decoded)
            }
            else -> throw ProtocolException(ProtocolError.UNSUPPORTED_CODEC)
        }
    }

    private fun decompressLz4(data: ByteArray, dataLen: Int, uncompressedLen: Int): ByteArray {
        requireProto(dataLen < uncompressedLen, ProtocolError.LZ4_NOT_SMALLER)
        // For example, a dataLen of 10 caps the output at 160 bytes.
        val maxAllowedOut = minOf(4091, dataLen * 16)
        requireProto(uncompressedLen <= maxAllowedOut, ProtocolError.LZ4_RATIO_EXCEEDED)
        val decoded = ByteArray(uncompressedLen)
        val ok = try {
            safeDecompressor.decompress(data, 0, dataLen, decoded, 0, uncompressedLen) == uncompressedLen
        } catch (e: LZ4Exception) {
            throw ProtocolException(ProtocolError.LZ4_DECOMPRESS_FAILED, e.message ?: "LZ4 error", e)
        }
        requireProto(ok, ProtocolError.LZ4_DECOMPRESS_FAILED)
        return decoded
    }
}
