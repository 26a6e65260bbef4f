/*
 * Checks that the NFC reader turns an NDEF discovery intent into the contact card the sender
 * wrote, and that this card then imports through a real service runtime. The first test builds a
 * card message with the exchange adapter, wraps it the way the platform delivers a discovered tag,
 * parses it back and imports the resulting URI. The second test feeds a text record and a web URI
 * record, which must come back as Rejected, and an intent with another action, which must give
 * null.
 */
package com.welvator.app.nfc

import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import androidx.test.core.app.ApplicationProvider
import com.welvator.app.WelvaTorServiceLocator
import com.welvator.app.peerCard
import com.welvator.app.successValue
import com.welvator.stubs.keystore.SoftwareAndroidKeyStoreProvider
import com.welvator.transport.nfc.NfcContactExchangeAdapter
import com.welvator.transport.nfc.NfcContactResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidNfcContactReaderTest {
    /**
     * Wraps the given records into one NdefMessage, placed under EXTRA_NDEF_MESSAGES as a
     * one-element array, which is how a discovery intent carries its messages.
     */
    private fun ndefIntent(vararg records: NdefRecord) = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(records)))

    @Test
    fun anNdefIntentGivesTheCardThatTheServiceImports() = runBlocking {
        SoftwareAndroidKeyStoreProvider.install()
        val card = peerCard("Bob")
        // The !! asserts that the adapter accepts a real card; the second test shows it returns
        // null for a plain web URI.
        val message = NfcContactExchangeAdapter.buildContactNdefMessage(card)!!
        val intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(message))
        val result = AndroidNfcContactReader.parseNdefFromIntent(intent)
        assertEquals(NfcContactResult.ContactCardUri(card), result)

        // Resets the locator before initializeRealRuntime replaces it with a real runtime built on
        // the application context.
        WelvaTorServiceLocator.resetToFakeForTests()
        val service = WelvaTorServiceLocator.initializeRealRuntime(ApplicationProvider.getApplicationContext<Context>())
        service.start().successValue()
        val contact = service.importContactCard((result as NfcContactResult.ContactCardUri).uri).successValue()
        assertEquals("Bob", contact.displayName)
    }

    @Test
    fun tagsWithoutACardAreRejectedAndOtherIntentsIgnored() {
        val text = AndroidNfcContactReader.parseNdefFromIntent(ndefIntent(NdefRecord.createTextRecord("en", "hi")))
        assertTrue(text is NfcContactResult.Rejected)
        val web = AndroidNfcContactReader.parseNdefFromIntent(ndefIntent(NdefRecord.createUri("https://example.org/c")))
        assertTrue(web is NfcContactResult.Rejected)
        // The adapter refuses to build a message from the same non-card URI that the reader
        // rejects.
        assertNull(NfcContactExchangeAdapter.buildContactNdefMessage("https://example.org/c"))
        // An intent without the NDEF discovery action yields null rather than Rejected, so it is
        // ignored instead of being reported as a bad tag.
        assertNull(AndroidNfcContactReader.parseNdefFromIntent(Intent(Intent.ACTION_VIEW)))
    }
}
