package com.welvator.core.service

/** Identifier of a contact; must not be blank. */
@JvmInline
value class ContactId(val value: String) {
    /**
     * Empty and whitespace-only strings throw IllegalArgumentException at construction.
     */
    init { require(value.isNotBlank()) { "ContactId must not be blank" } }
}
