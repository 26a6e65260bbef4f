/*
 * Turns contact cards into URIs and back. Encoding serializes the card with ProtoCodec and appends
 * unpadded URL-safe Base64 to the prefix. Decoding trims the input, strips the prefix, decodes and
 * parses the bytes, then validates the card before returning it. Validation checks the version,
 * the name length, the key sizes, a non-zero X25519 key, and a key id that matches the one derived
 * from the card's own keys.
 */
package com.welvator.core.envelope

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.ProtocolCrypto
import com.welvator.core.store.Bytes
import java.util.Base64

object ContactCardUriCodec {
    const val URI_PREFIX = "welvator://c/v1/"
    private const val MAX_DISPLAY_NAME_BYTES = 64

    fun encodeUri(card: ContactCardData): String {
        val encoded = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ProtoCodec.encodeContactCard(card))
        return URI_PREFIX + encoded
    }

    @Throws(ProtocolException::class)
    fun decodeAndValidateUri(crypto: CryptoBackend, uri: String): ContactCardData {
        val trimmed = uri.trim()
        require(trimmed.startsWith(URI_PREFIX)) { "Contact card URI must start with $URI_PREFIX" }
        val encoded = trimmed.removePrefix(URI_PREFIX)
        // Unpadded input is accepted, and malformed Base64 throws IllegalArgumentException before
        // any parsing.
        val bytes = Base64.getUrlDecoder().decode(encoded)
        val card = ProtoCodec.decodeContactCard(bytes)
        validateCard(crypto, card)
        return card
    }

    fun validateCard(crypto: CryptoBackend, card: ContactCardData) {
        require(card.cardVersion == 1) { "Unsupported contact card version: ${card.cardVersion}" }
        val nameBytes = card.displayName.trim().toByteArray(Charsets.UTF_8).size
        // The length counts UTF-8 bytes of the trimmed name, so 21 three-byte characters give 63
        // bytes and pass, while 22 give 66 and fail.
        require(nameBytes in 1..MAX_DISPLAY_NAME_BYTES) { "Display name must be 1..64 UTF-8 bytes" }
        require(card.ed25519Pk.size == 32 && card.x25519Pk.size == 32 && card.keyId.size == 8) {
            "Invalid key lengths in contact card"
        }
        val x25519Bytes = card.x25519Pk.toByteArray()
        require(!ProtocolCrypto.isAllZero(x25519Bytes)) { "Contact X25519 public key must not be all-zero" }
        // The key id must be derived from the card's own public keys
        val expectedKeyId: Bytes = ProtocolCrypto.deriveKeyId(crypto, card.ed25519Pk.toByteArray(), x25519Bytes)
        require(card.keyId == expectedKeyId) { "Contact card key_id does not match public keys" }
    }
}
