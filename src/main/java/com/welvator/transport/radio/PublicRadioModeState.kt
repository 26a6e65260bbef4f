package com.welvator.transport.radio

/** Immutable Public-mode state for the amber, not encrypted path. */
data class PublicRadioModeState(
    val isActive: Boolean = false,
    val receiveOnly: Boolean = true,
    val licensedCallsign: String = "",
    val transmitAuthorized: Boolean = false,
    val bannerText: String = AMBER_BANNER_TEXT
) {
    /**
     * The default state can never transmit, because every default fails at least one of these
     * checks.
     */
    val canTransmit: Boolean
        get() = isActive && !receiveOnly && transmitAuthorized && isValidCallsign(licensedCallsign)

    companion object {
        const val AMBER_BANNER_TEXT: String = "PUBLIC, not encrypted"

        /** Accepts 3 to 10 characters of A-Z, 0-9 or '/', after trimming and uppercasing. */
        fun isValidCallsign(callsign: String): Boolean {
            // Only the trimmed, uppercased form is checked. The stored callsign is not changed, so
            // " ab1 " passes as written.
            val cleaned = callsign.trim().uppercase()
            return cleaned.length in 3..10 &&
                cleaned.all { it in 'A'..'Z' || it in '0'..'9' || it == '/' }
        }
    }
}
