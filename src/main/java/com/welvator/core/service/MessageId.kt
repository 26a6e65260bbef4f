/*
 * Inline string wrapper for message ids that throws IllegalArgumentException when the string is
 * blank.
 */
package com.welvator.core.service

@JvmInline
public value class MessageId(val value: String) {
    init {
        require(value.isNotBlank()) { "MessageId must not be blank" }
    }
}
