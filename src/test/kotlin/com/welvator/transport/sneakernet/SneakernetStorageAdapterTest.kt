/*
 * Tests that bundle reads and writes check the size limit and the magic header before accepting or
 * writing any bytes; the fixture is the magic followed by 60 bytes.
 */
package com.welvator.transport.sneakernet

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SneakernetStorageAdapterTest {
    private val bundle = SneakernetStorageAdapter.OMB_MAGIC + ByteArray(60) { it.toByte() }

    @Test
    fun sizeAndHeaderRulesRejectBeforeAnyWriteOrImport() {
        // A 32-byte limit is below the bundle's size, so the read fails.
        val oversized = SneakernetStorageAdapter.readAndPreValidateBundle(ByteArrayInputStream(bundle), maxBytes = 32)
        assertTrue(oversized is SneakernetIoResult.Failure)

        // Changing the byte at index 3 makes the header check fail.
        val notOmb = bundle.copyOf().also { it[3] = '2'.code.toByte() }
        assertTrue(SneakernetStorageAdapter.readAndPreValidateBundle(ByteArrayInputStream(notOmb)) is SneakernetIoResult.Failure)

        val out = ByteArrayOutputStream()
        assertTrue(SneakernetStorageAdapter.writeBundleStream(out, notOmb) is SneakernetIoResult.Failure)
        // The rejected write leaves the output stream empty.
        assertEquals(0, out.size())

        val read = SneakernetStorageAdapter.readAndPreValidateBundle(ByteArrayInputStream(bundle))
        assertTrue((read as SneakernetIoResult.Success).value.contentEquals(bundle))
    }
}
