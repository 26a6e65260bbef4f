package com.welvator.core.service

/**
 * Canonical constants and invariants for messaging service inputs and outputs.
 */
object MessagingServiceContractRules {
    // --- Text input contract (chat body) ---

    /** Maximum UTF-8 byte length for a single chat message body. */
    const val MAX_CHAT_TEXT_BYTES: Int = 3584

    fun isWithinChatTextLimit(body: String): Boolean {
        // The limit counts UTF-8 bytes, not chars; "é" counts as 2. A whitespace-only body is
        // rejected even when its byte size fits.
        val n = body.encodeToByteArray().size
        return body.isNotBlank() && n in 1..MAX_CHAT_TEXT_BYTES
    }

    // --- Display name contract ---

    const val MAX_DISPLAY_NAME_BYTES: Int = 64

    /** True if [displayName] is non-blank after trim, within byte budget, and has no ISO control chars. */
    fun isValidDisplayName(displayName: String): Boolean {
        // The byte budget is measured after trimming, so surrounding spaces don't count.
        val trimmed = displayName.trim()
        val n = trimmed.encodeToByteArray().size
        if (n !in 1..MAX_DISPLAY_NAME_BYTES) return false
        if (trimmed.any { it.isISOControl() }) return false
        return true
    }

    // --- Identifier formats ---

    const val MESSAGE_ID_HEX_LENGTH: Int = 32
    const val PUBLIC_KEY_HEX_LENGTH: Int = 64

    /** Hex length of key ids. */
    const val KEY_ID_HEX_LENGTH: Int = 16

    /**
     * Uppercase hex is rejected; callers must supply lowercase.
     */
    fun isLowerHexOfLength(value: String, expectedLength: Int): Boolean =
        value.length == expectedLength &&
            value.all { it in '0'..'9' || it in 'a'..'f' }

    fun isCanonicalMessageId(id: String): Boolean =
        isLowerHexOfLength(id, MESSAGE_ID_HEX_LENGTH)

    fun isCanonicalContactId(id: String): Boolean =
        isLowerHexOfLength(id, PUBLIC_KEY_HEX_LENGTH)

    // --- Contact card payload ---

    /** URI scheme prefix + v1 contact-card path segment for base64url-no-pad payloads. */
    const val CONTACT_CARD_URI_PREFIX: String = "welvator://c/v1/"

    fun isValidContactCardUri(uri: String): Boolean {
        val trimmed = uri.trim()
        if (!trimmed.startsWith(CONTACT_CARD_URI_PREFIX)) return false
        val payload = trimmed.removePrefix(CONTACT_CARD_URI_PREFIX)
        // An empty payload or '=' padding fails.
        return payload.isNotEmpty() && payload.all { it.isBase64UrlNoPadChar() }
    }

    /** Base64url safe characters for no-padding payloads: A–Z, a–z, 0–9, '-', '_' (no '='). */
    private fun Char.isBase64UrlNoPadChar(): Boolean =
        this in 'A'..'Z' ||
        this in 'a'..'z' ||
        this in '0'..'9' ||
        this == '-' ||
        this == '_'

    // --- Fingerprint string shape (human-readable identity) ---

    const val FINGERPRINT_HEX_LENGTH: Int = 30

    const val FINGERPRINT_GROUP_SIZE: Int = 5

    fun normalizeFingerprint(raw: String): String? {
        // Spaces, dashes and letter case are ignored, so "abcde 12345…" and "ABCDE-12345-…"
        // normalize alike.
        val compact = raw
            .filterNot { it.isWhitespace() || it == '-' }
            .uppercase()
        if (compact.length != FINGERPRINT_HEX_LENGTH ||
            !compact.all { it in '0'..'9' || it in 'A'..'F' }
        ) {
            return null
        }
        // 30 hex digits split into 6 groups of 5 with 5 dashes, giving 35 characters, e.g.
        // "ABCDE-12345-…".
        return compact.chunked(FINGERPRINT_GROUP_SIZE).joinToString("-")
    }

    fun fingerprintsMatch(expected: String, candidate: String): Boolean {
        // A string that fails to normalize never matches, even when both inputs are identical.
        val normalizedExpected = normalizeFingerprint(expected) ?: return false
        val normalizedCandidate = normalizeFingerprint(candidate) ?: return false
        // Both strings are 35 characters after normalization, so indexing by the first is in
        // range. Every position is OR-ed in with no early exit, so the loop runs the same number
        // of steps wherever the first mismatch falls.
        var diff = normalizedExpected.length xor normalizedCandidate.length
        for (index in normalizedExpected.indices) {
            diff =
                diff or
                    (normalizedExpected[index].code xor normalizedCandidate[index].code)
        }
        return diff == 0
    }

    // --- Quality / reliability defaults ---

    /**
     * How long a delivery attempt is treated as **unconfirmed** while waiting for a receipt.
     */
    const val RECEIPT_WAIT_UNCONFIRMED_MS: Long = 60_000L

    /**
     * Default Nostr relay candidates.
     */
    val DEFAULT_SEED_NOSTR_RELAYS: List<String> =
        listOf(
            "wss://relay.damus.io",
            "wss://nos.lol",
            "wss://relay.primal.net",
        )

    fun isValidNostrRelayUrl(url: String): Boolean {
        val trimmed = url.trim()
        if (!trimmed.startsWith("wss://")) return false
        if (trimmed.any { it.isWhitespace() }) return false

        val withoutScheme = trimmed.removePrefix("wss://")
        val authority = withoutScheme.substringBefore('/')
        val host = authority.substringBefore(':')
        return host.isNotEmpty() && !host.startsWith('.') && !host.endsWith('.')
    }
}
