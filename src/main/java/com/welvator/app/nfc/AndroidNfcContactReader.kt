/*
 * Reads a contact card URI from an NFC tag, either through reader mode while an activity is in
 * front or from an NFC discovery intent. Both paths end in readContactFromTag() or
 * parseNdefMessageWithCoreFallback(). These try the transport adapter's parser first and then the
 * core codec on the raw message bytes. Read errors and unusable tags become Rejected results
 * instead of exceptions.
 */
package com.welvator.app.nfc

import android.app.Activity
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Build
import com.welvator.core.nfc.NfcContactPayloadCodec
import com.welvator.transport.nfc.NfcContactExchangeAdapter
import com.welvator.transport.nfc.NfcContactResult

object AndroidNfcContactReader {
    /**
     * Polls the NFC-A, B, F and V technologies, combined as a bit mask for enableReaderMode.
     */
    private const val READER_FLAGS =
        NfcAdapter.FLAG_READER_NFC_A or
            NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or
            NfcAdapter.FLAG_READER_NFC_V

    fun enableForegroundTagReading(
        activity: Activity,
        onContactResult: (NfcContactResult) -> Unit
    ): Boolean {
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        // Returns false when the device has no NFC adapter or NFC is switched off.
        if (adapter == null || !adapter.isEnabled) return false

        // Errors from enableReaderMode are dropped here, so a true result only shows that the
        // adapter exists and is enabled.
        runCatching {
            adapter.enableReaderMode(
                activity,
                NfcAdapter.ReaderCallback { tag ->
                    val result = readContactFromTag(tag)
                    // The tag is read on the reader callback's thread, and only the finished
                    // result is posted to the UI thread.
                    activity.runOnUiThread { onContactResult(result) }
                },
                READER_FLAGS,
                null
            )
        }
        return true
    }

    fun disableForegroundTagReading(activity: Activity) {
        // A missing adapter or a failure while turning reader mode off is ignored.
        runCatching {
            NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
        }
    }

    fun parseNdefFromIntent(intent: Intent?): NfcContactResult? {
        if (intent == null) return null
        // Other actions, including tech-discovered intents, yield null.
        if (intent.action != NfcAdapter.ACTION_NDEF_DISCOVERED &&
            intent.action != NfcAdapter.ACTION_TAG_DISCOVERED
        ) return null

        // Only the first NDEF message in the intent is used; the tag is not read again when one is
        // present.
        val ndefMessage = extractFirstNdefMessage(intent)
        if (ndefMessage != null) {
            return parseNdefMessageWithCoreFallback(ndefMessage)
        }

        // With no message in the intent, the tag itself is read, which does I/O and may return
        // Rejected.
        val tag = extractTag(intent) ?: return null
        return readContactFromTag(tag)
    }

    fun readContactFromTag(tag: Tag): NfcContactResult {
        val ndef = Ndef.get(tag)
            ?: return NfcContactResult.Rejected("NFC tag is not NDEF formatted — use Static QR fallback")

        // The tag is closed whether or not reading succeeded. After that, any exception becomes a
        // Rejected result carrying its message.
        return runCatching {
            ndef.connect()
            // The live read can be null, for example on an empty tag, so the message cached at
            // discovery is tried next.
            val message = ndef.ndefMessage ?: ndef.cachedNdefMessage
            if (message != null) {
                parseNdefMessageWithCoreFallback(message)
            } else {
                NfcContactResult.Rejected("Empty NFC tag — use Static QR fallback")
            }
        }.also { runCatching { ndef.close() } }
            .getOrElse { error ->
                NfcContactResult.Rejected("NFC read failed: ${error.message ?: "unknown error"}")
            }
    }

    fun parseNdefMessageWithCoreFallback(message: NdefMessage): NfcContactResult {
        val adapterResult = NfcContactExchangeAdapter.parseContactNdefMessage(message)
        // A ContactCardUri from the adapter is returned at once; any other result goes on to the
        // codec.
        if (adapterResult is NfcContactResult.ContactCardUri) {
            return adapterResult
        }
        // Fall back to the core codec on the raw NDEF bytes.
        val extracted = kotlin.runCatching {
            val bytes = message.toByteArray()
            NfcContactPayloadCodec.extractContactUri(bytes)
        }.getOrNull()
        if (extracted != null) {
            return NfcContactResult.ContactCardUri(extracted)
        }
        // If the codec finds nothing or throws, the adapter's own result is returned, so its
        // rejection reason is kept.
        return adapterResult
    }

    @Suppress("DEPRECATION")
    private fun extractFirstNdefMessage(intent: Intent): NdefMessage? {
        // The typed getter exists only from API 33; older releases use the untyped call and a
        // cast.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES,
                NdefMessage::class.java
            )?.firstOrNull()
        } else {
            intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
                ?.firstOrNull() as? NdefMessage
        }
    }

    private fun extractTag(intent: Intent): Tag? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
        }
    }
}
