/*
 * Immutable snapshot of internet-use consent; the defaults describe internet off, no disclosures
 * acknowledged, no auto-off time and no relays.
 */
package com.welvator.core.service

public data class InternetConsentState(
    val mode: InternetMode = InternetMode.OFF,
    val hasAcknowledgedFirstUseDisclosure: Boolean = false,
    val hasAcknowledgedBridgeDisclosure: Boolean = false,
    val autoOffAtEpochMillis: Long? = null,
    val configuredRelays: List<String> = emptyList(),
    val isShuttingDown: Boolean = false
) {
    /**
     * True for both OWN_MESSAGES and BRIDGE.
     */
    val isInternetActive: Boolean
        get() = mode != InternetMode.OFF

    /**
     * Only BRIDGE counts.
     */
    val isBridging: Boolean
        get() = mode == InternetMode.BRIDGE
}
