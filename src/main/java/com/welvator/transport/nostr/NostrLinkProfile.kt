/*
 * Named sets of link limits: a frame size cap, connect and publish timeouts in milliseconds, and
 * flags for bridging and large transfers, with two ready-made presets.
 */
package com.welvator.transport.nostr

data class NostrLinkProfile(
    val name: String,
    val maxFrameBytes: Int,
    val connectTimeoutMs: Long,
    val publishTimeoutMs: Long,
    val allowBridging: Boolean,
    val allowLargeTransfers: Boolean
) {
    companion object {
        const val SATELLITE_SLOW_LINK_MAX_FRAME_BYTES: Int = 408
        val STANDARD: NostrLinkProfile =
            NostrLinkProfile(
                name = "standard",
                maxFrameBytes = 480,
                connectTimeoutMs = 10_000,
                publishTimeoutMs = 5_000,
                allowBridging = true,
                allowLargeTransfers = true
            )
        /**
         * Compared with STANDARD, this preset lowers the frame cap from 480 to 408 bytes, triples
         * the connect timeout, quadruples the publish timeout and turns off both flags.
         */
        val SATELLITE_SLOW_LINK: NostrLinkProfile =
            NostrLinkProfile(
                name = "satellite-slow-link",
                maxFrameBytes = SATELLITE_SLOW_LINK_MAX_FRAME_BYTES,
                connectTimeoutMs = 30_000,
                publishTimeoutMs = 20_000,
                allowBridging = false,
                allowLargeTransfers = false
            )
    }
}
