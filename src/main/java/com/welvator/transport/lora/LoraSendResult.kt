package com.welvator.transport.lora

sealed interface LoraSendResult {
    /** The packet was handed to the attached Meshtastic node. */
    data object QueuedToRadio : LoraSendResult

    data class Rejected(val reason: String) : LoraSendResult
}
