package com.welvator.core.service

/**
 * Enumeration of all transport kinds in the mesh stack.
 *
 * INTERNET_NOSTR is the only kind flagged as an internet transport.
 */
enum class TransportKind(
    /** True only for [INTERNET_NOSTR]. */
    val isInternet: Boolean
) {
    /** Bluetooth Low Energy peer-to-peer mesh transport. */
    BLE(isInternet = false),

    /** Nostr transport over the internet. */
    INTERNET_NOSTR(isInternet = true),

    /** Sneakernet offline transfer. */
    SNEAKERNET(isInternet = false),

    /** QR / optical code transfer. */
    QR_OPTICAL(isInternet = false),

    /** Wi-Fi peer-to-peer local transport. */
    WIFI(isInternet = false),

    /** Audio modem transport. */
    AUDIO(isInternet = false),

    /** LoRa transport. */
    LORA(isInternet = false),

    /** Public radio transport. */
    RADIO_PUBLIC(isInternet = false),

    /** Transport kind not recognized or not yet assigned. */
    UNKNOWN(isInternet = false);
}
