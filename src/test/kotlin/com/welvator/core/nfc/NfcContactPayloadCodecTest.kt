/*
 * Encodes a contact card into a single NDEF record and decodes it back. It then checks that the
 * URI extractor refuses extra bytes and other record types, and that the encoder enforces the
 * display-name length.
 */
package com.welvator.core.nfc

import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.core.envelope.ContactCardData
import com.welvator.core.store.InMemoryKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NfcContactPayloadCodecTest {
    private val crypto = LazySodiumAndroidBackend()

    @Test
    fun ndefRecordCarriesTheContactCard() {
        val id = runBlocking { InMemoryKeyStore(crypto).getOrCreateIdentity() }
        val card = ContactCardData(displayName = "Ana", ed25519Pk = id.ed25519PublicKey, x25519Pk = id.x25519PublicKey, keyId = id.keyId)
        val ndef = NfcContactPayloadCodec.encodeContactNdef(crypto, card)
        // 0xD1 is the NDEF header for a single short record (MB, ME and SR set) with the
        // well-known type name format.
        assertEquals(0xD1.toByte(), ndef[0])
        assertEquals(card, NfcContactPayloadCodec.decodeAndValidateContactNdef(crypto, ndef))
        // Trailing bytes (a second record) and a non-URI record type are refused.
        assertThrows(IllegalArgumentException::class.java) { NfcContactPayloadCodec.extractContactUri(ndef + 0) }
        // Byte 3 is the record type after the header, type-length and short payload-length bytes.
        // 0x54 is the well-known Text type.
        assertThrows(IllegalArgumentException::class.java) { NfcContactPayloadCodec.extractContactUri(ndef.copyOf().also { it[3] = 0x54 }) }
        // A 64-byte name is the longest a card takes.
        assertThrows(IllegalArgumentException::class.java) { NfcContactPayloadCodec.encodeContactNdef(crypto, card.copy(displayName = "n".repeat(65))) }
    }
}
