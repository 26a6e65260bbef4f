/*
 * Outcome of starting the radio: started, permission missing, radio disabled, or failed with a
 * reason.
 */
package com.welvator.transport.ble

sealed interface BleRadioStartResult {
    data object Started : BleRadioStartResult
    data object PermissionMissing : BleRadioStartResult
    data object RadioDisabled : BleRadioStartResult
    data class Failed(val reason: String) : BleRadioStartResult
}
