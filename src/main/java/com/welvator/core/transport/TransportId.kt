package com.welvator.core.transport

import com.welvator.core.service.TransportKind

/**
 * Typed transport identity.
 *
 * [kind] is the matching [TransportKind]; [wireName] is the transport's string name.
 */
enum class TransportId(val wireName: String, val kind: TransportKind) {
    /**
     * The only entry without its own [TransportKind]; it maps to UNKNOWN.
     */
    FAKE("fake", TransportKind.UNKNOWN),

    BLE("ble", TransportKind.BLE),

    /**
     * The wire name uses a hyphen where the constant uses an underscore.
     */
    INTERNET_NOSTR("internet-nostr", TransportKind.INTERNET_NOSTR),

    SNEAKERNET("sneakernet", TransportKind.SNEAKERNET),

    QR_OPTICAL("qr-optical", TransportKind.QR_OPTICAL),

    WIFI("wifi", TransportKind.WIFI),

    AUDIO("audio", TransportKind.AUDIO),

    LORA("lora", TransportKind.LORA),

    RADIO_PUBLIC("radio-public", TransportKind.RADIO_PUBLIC),
}
