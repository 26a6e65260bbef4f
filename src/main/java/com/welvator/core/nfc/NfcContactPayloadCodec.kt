package com.welvator.core.nfc

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.envelope.ContactCardData
import com.welvator.core.envelope.ContactCardUriCodec
import com.welvator.core.envelope.ProtocolException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Compact NFC payload codec.
 *
 * Format: single NDEF message containing one NDEF_RECORD_TNF_WELL_KNOWN / "U"
 * record whose payload is the same opaque URI string produced by
 * [ContactCardUriCodec].
 */
object NfcContactPayloadCodec {

    /**
     * Cap on the whole NDEF message, header bytes included, checked on both encode and decode.
     */
    const val MAX_NFC_PAYLOAD_BYTES: Int = 1024

    /**
     * NDEF header bits MB|ME|SR with TNF well-known: a single record with a 1-byte payload length
     * and no ID field.
     */
    private const val HEADER_SHORT_URI = 0xD1.toByte()
    /**
     * Same as the short header but with SR clear, so the payload length takes 4 bytes.
     */
    private const val HEADER_LONG_URI = 0xC1.toByte()
    private const val TYPE_LEN_URI: Byte = 0x01
    private const val TYPE_URI: Byte = 0x55 // 'U'
    private const val URI_PREFIX_NONE: Byte = 0x00

    /**
     * Builds a single-record NDEF message; throws IllegalArgumentException when the whole message
     * would exceed MAX_NFC_PAYLOAD_BYTES.
     */
    fun encodeContactNdef(crypto: CryptoBackend, card: ContactCardData): ByteArray {
        // Validate first so an invalid card never reaches a tag.
        ContactCardUriCodec.validateCard(crypto, card)
        val uri = ContactCardUriCodec.encodeUri(card)
        val uriBytes = uri.toByteArray(Charsets.UTF_8)

        // Payload is one identifier-code byte followed by the URI bytes; e.g. a 200-byte URI gives
        // 201.
        val payloadLength = 1 + uriBytes.size // URI identifier code + raw UTF-8
        val shortRecord = payloadLength <= 0xFF
        // 4 = header, type length, 1-byte payload length, type; 7 when the length takes 4 bytes.
        // With a 201-byte payload the total is 205.
        val headerLen = if (shortRecord) 4 else 7
        val total = headerLen + payloadLength
        require(total <= MAX_NFC_PAYLOAD_BYTES) {
            "NFC NDEF contact payload exceeds $MAX_NFC_PAYLOAD_BYTES bytes ($total)"
        }

        // Sized exactly to total, so array() returns the message with no slack.
        val buf = ByteBuffer.allocate(total).order(ByteOrder.BIG_ENDIAN)
        buf.put(if (shortRecord) HEADER_SHORT_URI else HEADER_LONG_URI)
        buf.put(TYPE_LEN_URI)
        if (shortRecord) {
            buf.put(payloadLength.toByte())
        } else {
            // Big-endian 4-byte length, as the long-record form requires.
            buf.putInt(payloadLength)
        }
        buf.put(TYPE_URI)
        buf.put(URI_PREFIX_NONE)
        buf.put(uriBytes)
        return buf.array()
    }

    /**
     * Extract the raw opaque contact URI from a single well-known URI record.
     *
     * @param ndefBytes full NDEF message bytes
     * @return opaque contact URI string
     * @throws IllegalArgumentException if the payload is empty, malformed,
     *   oversized, or not a single `U` (URI record)
     */
    fun extractContactUri(ndefBytes: ByteArray): String {
        // 6 is the smallest short record: 4 header bytes, the identifier code and at least one URI
        // byte.
        require(ndefBytes.size in 6..MAX_NFC_PAYLOAD_BYTES) {
            "Invalid NFC NDEF message size: ${ndefBytes.size}"
        }
        // Only these two headers are accepted, so there is never an ID field and every offset
        // below is fixed.
        val shortRecord = ndefBytes[0] == HEADER_SHORT_URI
        val longRecord = ndefBytes[0] == HEADER_LONG_URI
        require(shortRecord || longRecord) {
            "Unsupported NDEF record header: 0x${(ndefBytes[0].toInt() and 0xFF).toString(16)}"
        }
        require(ndefBytes[1] == TYPE_LEN_URI) { "Unsupported NDEF type length" }

        val typeOffset: Int
        val payloadLength: Int
        if (shortRecord) {
            payloadLength = ndefBytes[2].toInt() and 0xFF
            typeOffset = 3
        } else {
            // Guarantees the type byte at 6 and the identifier code at 7 can be read; the
            // exact-size check below covers the rest.
            require(ndefBytes.size >= 8) { "Truncated long NDEF header" }
            // Read as a signed int; a negative value fails the range check below.
            payloadLength = ByteBuffer.wrap(ndefBytes, 2, 4).order(ByteOrder.BIG_ENDIAN).int
            typeOffset = 6
        }
        val payloadOffset = typeOffset + 1
        // An exact size match rejects trailing bytes and extra records; at least 2 leaves room for
        // the identifier code and one URI byte.
        require(
            payloadLength in 2..MAX_NFC_PAYLOAD_BYTES &&
                ndefBytes.size == payloadOffset + payloadLength,
        ) {
            "Invalid NDEF payload length: $payloadLength"
        }
        require(ndefBytes[typeOffset] == TYPE_URI) { "Expected NDEF RTD-URI ('U') record type" }
        val identifierCode = ndefBytes[payloadOffset]
        // No URI prefix abbreviation is expanded; the encoder always writes 0x00.
        require(identifierCode == URI_PREFIX_NONE) { "Expected raw URI identifier code 0x00" }

        return String(
            ndefBytes,
            payloadOffset + 1,
            payloadLength - 1,
            Charsets.UTF_8,
        )
    }

    /**
     * Decode and validate the contact carried by a compact NFC URI record.
     */
    @Throws(ProtocolException::class)
    fun decodeAndValidateContactNdef(
        crypto: CryptoBackend,
        ndefBytes: ByteArray,
    ): ContactCardData {
        // Structural errors surface here as IllegalArgumentException, before any URI validation.
        val uri = extractContactUri(ndefBytes)
        return ContactCardUriCodec.decodeAndValidateUri(crypto, uri)
    }
}
