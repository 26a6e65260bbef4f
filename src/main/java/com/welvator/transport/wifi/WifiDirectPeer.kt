/*
 * A discovered Wi-Fi Direct device, as listed in the bridge's status.
 */
package com.welvator.transport.wifi

data class WifiDirectPeer(
    val deviceName: String,
    val deviceAddress: String,
)
