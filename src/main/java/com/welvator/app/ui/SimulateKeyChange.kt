package com.welvator.app.ui

import com.welvator.app.fake.FakeMessagingService

/**
 * Does nothing when service is null; id selects the contact to change.
 */
suspend fun simulateKeyChange(service: FakeMessagingService?, id: String) {
    service?.simulateContactKeyChange(id)
}
