/*
 * Derives self-consistent fake identity material with SHA-256. Seed strings become key hex, and
 * key pairs become a key ID and a fingerprint under different domain prefixes. Contact cards carry
 * a versioned pipe-separated string in URL-safe Base64 behind the contract's URI prefix, and
 * parseContactCardPayload reads back what encodeContactCardPayload writes.
 */
package com.welvator.app.fake

import com.welvator.core.service.IdentitySummary
import com.welvator.core.service.MessagingServiceContractRules
import java.security.MessageDigest
import java.util.Base64

internal object FakeIdentityCodec {

    /**
     * The same generation always yields the same keys, so a new generation is needed to get a
     * different identity.
     */
    fun createIdentitySummary(displayName: String, generation: Int): IdentitySummary {
        val edHex = deterministicHex(32, "local-ed-$generation")
        val xHex = deterministicHex(32, "local-x-$generation")
        val keyIdHex = deriveKeyIdHex(edHex, xHex)
        val fingerprint = deriveFingerprint(edHex, xHex)
        return IdentitySummary(
            displayName = displayName,
            ed25519PublicKeyHex = edHex,
            x25519PublicKeyHex = xHex,
            keyId = keyIdHex,
            fingerprint = fingerprint,
            contactCardPayload = encodeContactCardPayload(displayName, edHex, xHex, keyIdHex),
        )
    }

    fun encodeContactCardPayload(
        displayName: String,
        ed25519Hex: String,
        x25519Hex: String,
        keyIdHex: String,
    ): String {
        val raw = "1|$displayName|$ed25519Hex|$x25519Hex|$keyIdHex"
        // The string is UTF-8 encoded, and unpadded URL-safe Base64 keeps the payload free of '+',
        // '/' and '='.
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(raw.encodeToByteArray())
        return "${MessagingServiceContractRules.CONTACT_CARD_URI_PREFIX}$encoded"
    }

    fun parseContactCardPayload(payload: String): ParsedFakeCard? {
        if (!MessagingServiceContractRules.isValidContactCardUri(payload)) return null

        val encoded = payload.trim().removePrefix(MessagingServiceContractRules.CONTACT_CARD_URI_PREFIX)
        // A malformed Base64 string throws inside runCatching and comes back as null.
        val decoded = runCatching {
            Base64.getUrlDecoder().decode(encoded).decodeToString()
        }.getOrNull() ?: return null

        val parts = decoded.split('|')
        // A display name that contains '|' gives more than five fields, so such a card is
        // rejected.
        if (parts.size != 5 || parts[0] != "1") return null
        if (!MessagingServiceContractRules.isValidDisplayName(parts[1])) return null
        if (!MessagingServiceContractRules.isLowerHexOfLength(parts[2], MessagingServiceContractRules.PUBLIC_KEY_HEX_LENGTH)) return null
        if (!MessagingServiceContractRules.isLowerHexOfLength(parts[3], MessagingServiceContractRules.PUBLIC_KEY_HEX_LENGTH)) return null

        return ParsedFakeCard(
            displayName = parts[1].trim(),
            ed25519Hex = parts[2],
            x25519Hex = parts[3],
        )
    }

    fun deriveKeyIdHex(edHex: String, xHex: String): String {
        val preimage = "welvator.v1.keyid".encodeToByteArray() +
            hexToBytes(edHex) +
            hexToBytes(xHex)
        val full = sha256(preimage)
        // The first 8 digest bytes give 16 lowercase hex characters.
        return toHexLower(full.copyOfRange(0, 8))
    }

    fun deriveFingerprint(edHex: String, xHex: String): String {
        val preimage = "welvator.v1.fingerprint".encodeToByteArray() +
            hexToBytes(edHex) +
            hexToBytes(xHex)
        val digest = sha256(preimage)
        // The first 15 digest bytes give 30 hex characters, which are uppercased, split into
        // groups of FINGERPRINT_GROUP_SIZE and joined with '-'.
        return toHexLower(digest.copyOfRange(0, 15))
            .uppercase()
            .chunked(MessagingServiceContractRules.FINGERPRINT_GROUP_SIZE)
            .joinToString("-")
    }

    fun deterministicHex(byteLength: Int, seed: String): String {
        val hash = sha256(seed.encodeToByteArray())
        // byteLength must be at most 32, the digest size, or copyOfRange throws.
        return toHexLower(hash.copyOfRange(0, byteLength))
    }

    private fun sha256(input: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(input)
    }

    /**
     * For a negative byte, %02x prints its unsigned value, so -1 becomes "ff".
     */
    private fun toHexLower(bytes: ByteArray): String = bytes.joinToString(separator = "") { b ->
        "%02x".format(b)
    }

    private fun hexToBytes(hex: String): ByteArray {
        // The input must be valid hex of even length. An odd last character is ignored, and a
        // non-hex pair makes toInt throw.
        val out = ByteArray(hex.length / 2)
        for (i in out.indices) {
            val start = i * 2
            out[i] = hex.substring(start, start + 2).toInt(16).toByte()
        }
        return out
    }
}
