/*
 * Moves bundle bytes between Android content URIs and streams for offline transfer. Both
 * directions check that the data starts with the four-byte OMB_MAGIC and stays under a size cap.
 * exportBundle and importBundle open streams through the ContentResolver, close them with use, and
 * hand off to writeBundleStream and readAndPreValidateBundle. Failures to open a stream, a bad
 * size or header, and thrown write errors come back as SneakernetIoResult failures.
 */
package com.welvator.transport.sneakernet

import android.content.ContentResolver
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

object SneakernetStorageAdapter {

    const val TRANSPORT_ID = "sneakernet"
    const val MIME_TYPE = "application/octet-stream"
    const val FILE_EXTENSION = ".omb"
    /**
     * This is 16 MiB (16777216 bytes), the default cap for both export and import checks.
     */
    const val MAX_BUNDLE_BYTES = 16 * 1024 * 1024
    const val DEFAULT_HARD_EXPIRY_DAYS = 7
    val OMB_MAGIC = byteArrayOf('O'.code.toByte(), 'M'.code.toByte(), 'B'.code.toByte(), '1'.code.toByte())

    /**
     * For example, 1700000000 gives "welvator-1700000000.omb".
     */
    fun defaultExportFileName(timestampEpochSec: Long): String =
        "welvator-$timestampEpochSec$FILE_EXTENSION"

    fun exportBundle(
        contentResolver: ContentResolver,
        destinationUri: Uri,
        bundleBytes: ByteArray
    ): SneakernetIoResult<Int> {
        // A null stream from the resolver becomes a Failure, and use closes the stream whether the
        // write returns or throws.
        val output = contentResolver.openOutputStream(destinationUri) ?: return SneakernetIoResult.Failure(
            "Unable to open output stream for selected file"
        )
        return output.use { writeBundleStream(it, bundleBytes) }
    }

    fun importBundle(
        contentResolver: ContentResolver,
        sourceUri: Uri
    ): SneakernetIoResult<ByteArray> {
        val input = contentResolver.openInputStream(sourceUri) ?: return SneakernetIoResult.Failure(
            "Unable to open input stream for selected .omb file"
        )
        return input.use { readAndPreValidateBundle(it) }
    }

    fun writeBundleStream(
        outputStream: OutputStream,
        bundleBytes: ByteArray
    ): SneakernetIoResult<Int> {
        // Validation runs before any write, so an invalid bundle writes no bytes.
        if (!hasValidMagicAndBounds(bundleBytes)) {
            return SneakernetIoResult.Failure("Invalid .omb header or bundle size outside 1..$MAX_BUNDLE_BYTES bytes")
        }
        return try {
            outputStream.write(bundleBytes)
            outputStream.flush()
            SneakernetIoResult.Success(bundleBytes.size)
        } catch (t: Throwable) {
            SneakernetIoResult.Failure(t.message ?: "Export write failed")
        }
    }

    fun readAndPreValidateBundle(
        inputStream: InputStream,
        maxBytes: Int = MAX_BUNDLE_BYTES
    ): SneakernetIoResult<ByteArray> {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val out = ByteArrayOutputStream()
        var total = 0
        while (true) {
            val read = inputStream.read(buffer)
            if (read <= 0) break
            total += read
            // The running total is checked before buffering, so reading stops as soon as the cap
            // is exceeded. For example, with maxBytes 10 and two 8-byte chunks, the total of 16
            // fails on the second chunk.
            if (total > maxBytes) {
                return SneakernetIoResult.Failure("Bundle exceeds maximum allowed size ($maxBytes bytes)")
            }
            out.write(buffer, 0, read)
        }

        val bytes = out.toByteArray()
        // This second check rejects input that fits the cap but is too short to hold more than the
        // magic, or that has the wrong prefix.
        if (!hasValidMagicAndBounds(bytes, maxBytes)) {
            return SneakernetIoResult.Failure("File is not a valid WelvaTor .omb bundle")
        }
        return SneakernetIoResult.Success(bytes)
    }

    fun hasValidMagicAndBounds(bytes: ByteArray, maxBytes: Int = MAX_BUNDLE_BYTES): Boolean {
        // A bundle must be strictly longer than the magic, so 4 bytes fail while 5 bytes with a
        // matching prefix pass.
        if (bytes.size <= OMB_MAGIC.size || bytes.size > maxBytes) return false
        return OMB_MAGIC.indices.all { i -> bytes[i] == OMB_MAGIC[i] }
    }
}
