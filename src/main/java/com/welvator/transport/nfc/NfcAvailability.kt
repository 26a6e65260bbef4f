package com.welvator.transport.nfc

/** Describes NFC hardware state for the Android adapter. */
enum class NfcAvailability {
    READY,
    /**
     * Both non-ready states tell callers to offer QR exchange instead.
     */
    DISABLED_USE_QR_FALLBACK,
    UNSUPPORTED_USE_QR_FALLBACK,
}
