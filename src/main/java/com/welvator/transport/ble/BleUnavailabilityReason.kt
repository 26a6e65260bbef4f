package com.welvator.transport.ble

/** Why the BLE engine cannot send right now; NONE when it can. */
enum class BleUnavailabilityReason {
    NONE,
    STOPPED,
    PERMISSION_MISSING,
    RADIO_DISABLED,
    NO_PEERS,
    ERROR,
}
