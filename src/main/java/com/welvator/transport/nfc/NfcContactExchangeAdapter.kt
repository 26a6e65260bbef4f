/*
 * Reports whether the device's NFC can be used, builds an NDEF message from a contact-card URI,
 * and parses a received message back into a result. Building and parsing both apply the shared
 * contact-card URI rule and the byte cap to trimmed text. A failed build returns null, while a
 * failed parse returns a Rejected result that carries a reason.
 */
package com.welvator.transport.nfc

import android.content.Context
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter

import com.welvator.core.service.MessagingServiceContractRules

/**
 * NFC tap-to-exchange wrapper for WelvaTor contact cards.
 *
 * The NFC payload is an NDEF URI record carrying an `welvator://c/v1/` contact card.
 * Capped to 1024 bytes for the contact-card NDEF records.
 */
object NfcContactExchangeAdapter {
    const val TRANSPORT_ID: String = "nfc"
    const val MAX_CONTACT_PAYLOAD_BYTES: Int = 1024

    fun checkAvailability(context: Context): NfcAvailability {
        // No default adapter means the device has no NFC hardware, so the QR fallback is reported.
        val adapter = NfcAdapter.getDefaultAdapter(context) ?: return NfcAvailability.UNSUPPORTED_USE_QR_FALLBACK
        return if (adapter.isEnabled) {
            NfcAvailability.READY
        } else {
            NfcAvailability.DISABLED_USE_QR_FALLBACK
        }
    }

    fun buildContactNdefMessage(contactCardUri: String): NdefMessage? {
        val trimmed = contactCardUri.trim()
        // The cap counts UTF-8 bytes, not characters: a 600-character URI of two-byte characters
        // is 1200 bytes and is refused.
        val payloadByteCount = trimmed.encodeToByteArray().size
        val valid =
            MessagingServiceContractRules.isValidContactCardUri(trimmed) &&
                payloadByteCount in 1..MAX_CONTACT_PAYLOAD_BYTES
        if (!valid) return null
        return NdefMessage(arrayOf(NdefRecord.createUri(trimmed)))
    }

    fun parseContactNdefMessage(message: NdefMessage): NfcContactResult {
        // Records that do not convert to a URI are skipped, and only the first URI found is
        // checked.
        val uri = message.records
            .firstNotNullOfOrNull { record -> record.toUri() }
            ?.toString()
            ?.trim()
        if (uri == null) {
            return NfcContactResult.Rejected("NFC tag does not contain an WelvaTor URI record")
        }
        // The parser has no lower bound, but an empty URI still fails the contact-card check
        // below.
        if (uri.encodeToByteArray().size > MAX_CONTACT_PAYLOAD_BYTES) {
            return NfcContactResult.Rejected("NFC contact card exceeds $MAX_CONTACT_PAYLOAD_BYTES-byte cap")
        }
        if (!MessagingServiceContractRules.isValidContactCardUri(uri)) {
            return NfcContactResult.Rejected("NFC URI is not a valid welvator://c/v1/ contact card")
        }
        return NfcContactResult.ContactCardUri(uri)
    }
}
