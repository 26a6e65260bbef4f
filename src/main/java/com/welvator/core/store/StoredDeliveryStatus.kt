/*
 * Enum of the five delivery states recorded on a StoredMessage.
 */
package com.welvator.core.store

enum class StoredDeliveryStatus {
    QUEUED,
    SENT,
    SENT_UNCONFIRMED,
    DELIVERED_CONFIRMED,
    EXPIRED,
}
