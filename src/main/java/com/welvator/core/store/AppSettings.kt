package com.welvator.core.store

import com.welvator.core.service.InternetMode

/**
 * Plain application settings snapshot.
 */
data class AppSettings(
    val internetMode: InternetMode = InternetMode.OFF,
    /** User has read and accepted the exposure disclosure for Internet modes. */
    val internetDisclosureAccepted: Boolean = false,
    /** User has explicitly opted into bridging. */
    val bridgeOptInAccepted: Boolean = false,
    /** Optional auto-off instant in epoch milliseconds; `null` when none is set. */
    val autoOffAtEpochMillis: Long? = null,
    /** Optional Nostr relay URLs. */
    val nostrRelayUrls: List<String> = emptyList(),
    /** User-chosen local label. */
    val localDisplayName: String? = null,
)
