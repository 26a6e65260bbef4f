/*
 * Fixed set of reasons a message operation can be reported as failed.
 */
package com.welvator.core.service

public enum class MessageFailureReason {
    MESSAGE_TOO_LARGE,
    CONTACT_BLOCKED,
    CRYPTO_ERROR,
    STORAGE_ERROR
}
