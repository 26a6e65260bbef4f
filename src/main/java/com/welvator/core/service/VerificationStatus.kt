package com.welvator.core.service

/**
 * Identity verification state for a contact.
 */
public enum class VerificationStatus {
    /** Identity has not been verified. */
    UNVERIFIED,

    /** Identity has been verified. */
    VERIFIED,

    /** The contact's key has changed since verification. */
    KEY_CHANGED
}
