/*
 * Enumerates the three relations a contact record can hold.
 */
package com.welvator.core.service

enum class ContactRelation {
    CONTACT,

    MESSAGE_REQUEST,

    BLOCKED,
}
