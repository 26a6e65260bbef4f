package com.welvator.transport.wifi

/**
 * Which Wi-Fi peer-to-peer stacks are available for upgrading a link from BLE.
 */
data class WifiCapabilities(
    val supportsWifiDirect: Boolean,
    val supportsWifiAware: Boolean,
) {
    /**
     * True when either stack is present; both may be.
     */
    val canUpgradeFromBle: Boolean get() = supportsWifiDirect || supportsWifiAware
}
