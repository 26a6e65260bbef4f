/*
 * Outcomes of applying a rotation: auto-accepted for verified contacts, awaiting user
 * confirmation, or rejected with a reason.
 */
package com.welvator.core.rotation

import com.welvator.core.store.Bytes

sealed interface KeyRotationResult {
    data class AutoAcceptedVerified(val newKeyId: Bytes) : KeyRotationResult
    data class RequiresUserConfirmation(val newKeyId: Bytes) : KeyRotationResult
    data class Rejected(val reason: String) : KeyRotationResult
}
