package com.welvator.core.service

import com.welvator.core.store.ContactTrustState
import com.welvator.core.store.StoredContact

/**
 * Either choice clears pendingKeyChange; accepting resets trust to UNVERIFIED, and rejecting
 * blocks the contact.
 */
internal suspend fun CoreMessagingService.acknowledgeKeyChange(
    existing: StoredContact,
    acceptNewKey: Boolean
): ServiceResult<ContactRecord> {
    val updated = if (acceptNewKey) {
        existing.copy(trustState = ContactTrustState.UNVERIFIED, pendingKeyChange = null)
    } else {
        existing.copy(trustState = ContactTrustState.BLOCKED, pendingKeyChange = null)
    }
    contactStore.upsertContact(updated)
    return ServiceResult.Success(updated.toContactRecord())
}
