package com.welvator.transport.audio

sealed interface AudioSendResult {
    /** [attempt] is the 1-based attempt that the modem bridge accepted. */
    data class Transmitted(val attempt: Int) : AudioSendResult

    data class Rejected(val reason: String) : AudioSendResult
}
