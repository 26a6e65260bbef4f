package com.welvator.transport.radio

sealed interface RadioTransmitResult {
    /** A public-mode signed frame was modulated and played. */
    data object TransmittedPublicSigned : RadioTransmitResult

    data class Rejected(val reason: String) : RadioTransmitResult
}
