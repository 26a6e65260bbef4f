package com.welvator.core.service

import com.welvator.core.store.ContactTrustState
import com.welvator.core.store.StoredContact

/**
 * Either choice clears previousKeyId; accepting resets trust to UNVERIFIED, and rejecting
 * blocks the contact.
 */
internal suspend fun CoreMessagingService.acknowledgeKeyChange(
    existing: StoredContact,
    acceptNewKey: Boolean
): ServiceResult<ContactRecord> {
    val updated = if (acceptNewKey) {
        existing.copy(trustState = ContactTrustState.UNVERIFIED, previousKeyId = null)
    } else {
        existing.copy(trustState = ContactTrustState.BLOCKED, previousKeyId = null)
    }
    contactStore.upsertContact(updated)
    return ServiceResult.Success(updated.toContactRecord())
}
