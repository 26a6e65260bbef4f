/*
 * Lists the four possible results of a BLE frame send; only the two failure cases carry a text
 * reason.
 */
package com.welvator.transport.ble

/** Result of [BleRawFrameEngine.send]. */
sealed interface BleSendOutcome {
    data object Sent : BleSendOutcome
    data object Unavailable : BleSendOutcome
    data class TransientFailure(val reason: String) : BleSendOutcome
    data class PermanentFailure(val reason: String) : BleSendOutcome
}
