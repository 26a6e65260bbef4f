/*
 * Enumerates five contact trust states, from unknown request to blocked.
 */
package com.welvator.core.store

enum class ContactTrustState {
    UNKNOWN_REQUEST,
    UNVERIFIED,
    VERIFIED,
    KEY_CHANGED,
    BLOCKED,
}
