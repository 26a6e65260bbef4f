package com.welvator.app.ui

import com.welvator.app.fake.FakeMessagingService
import com.welvator.core.service.DeliveryState

internal suspend fun activeChatSimulateDeliveryState(
    fakeService: FakeMessagingService?,
    id: String,
    state: DeliveryState,
) {
    // A null fakeService makes this call do nothing.
    fakeService?.simulateAdvanceDeliveryState(id, state)
}
