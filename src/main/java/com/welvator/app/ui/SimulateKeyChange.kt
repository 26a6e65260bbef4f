/*
 * Triggers a simulated contact key change, and does nothing when the service is null.
 */
package com.welvator.app.ui

import com.welvator.app.fake.FakeMessagingService
import com.welvator.core.service.ContactId

suspend fun simulateKeyChange(service: FakeMessagingService?, id: String) {
    service?.simulateContactKeyChange(ContactId(id))
}
