package com.welvator.app.network

/**
 * Transport limits for bridge / relay / fallback paths.
 */
data class SatelliteLinkPolicy(
    val profileMode: ConnectivityProfileMode = ConnectivityProfileMode.AUTO_OS,
    val osDetectedSatellite: Boolean = false,
    val isSlowLinkActive: Boolean = false,
    val maxMessageBytes: Int = STANDARD_MAX_MESSAGE_BYTES,
    val requestTimeoutMs: Long = STANDARD_TIMEOUT_MS,
    val bridgeAllowed: Boolean = true,
    val largeTransfersAllowed: Boolean = true,
    /** Always offline-first: true only when an explicit Internet mode is enabled. */
    val internetTransmissionPermitted: Boolean = false,
) {
    companion object {
        const val STANDARD_MAX_MESSAGE_BYTES = 3584
        const val STANDARD_TIMEOUT_MS = 15_000L
        /**
         * Slow-link values: messages capped at 256 bytes and timeouts stretched from 15 s to 90 s
         * (6x).
         */
        const val SATELLITE_TINY_MESSAGE_BYTES = 256
        const val SATELLITE_EXTENDED_TIMEOUT_MS = 90_000L
    }
}
