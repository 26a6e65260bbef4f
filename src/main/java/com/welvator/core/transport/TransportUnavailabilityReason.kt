/*
 * Reason values published through Transport.unavailabilityReason alongside the isAvailable flag.
 */
package com.welvator.core.transport

enum class TransportUnavailabilityReason {
    NONE,
    STOPPED,
    PERMISSION_MISSING,
    RADIO_DISABLED,
    NO_PEERS,
    NO_NETWORK,
    INTERNET_DISABLED,
    ERROR,
}
