package com.welvator.transport.nfc

/** Outcome of reading a contact card over NFC. */
sealed class NfcContactResult {
    /** A valid contact card URI, ready for importContactCard. */
    data class ContactCardUri(val uri: String) : NfcContactResult()

    /** Why the tag or message held no usable contact card. */
    data class Rejected(val reason: String) : NfcContactResult()
}
