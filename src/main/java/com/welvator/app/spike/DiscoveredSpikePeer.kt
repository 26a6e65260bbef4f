/*
 * Records one discovered peer: address, name, RSSI, ephemeral ID and last-seen time.
 */
package com.welvator.app.spike

data class DiscoveredSpikePeer(
    val address: String,
    val name: String,
    val rssi: Int,
    val ephemeralIdHex: String,
    val lastSeenElapsedMillis: Long,
)
