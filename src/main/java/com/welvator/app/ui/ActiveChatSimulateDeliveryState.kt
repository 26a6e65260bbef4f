/*
 * Tells the fake service to move the message with this id to the given delivery state; with a null
 * fake service the call does nothing.
 */
package com.welvator.app.ui

import com.welvator.app.fake.FakeMessagingService
import com.welvator.core.service.DeliveryState
import com.welvator.core.service.MessageId

internal suspend fun activeChatSimulateDeliveryState(
    fakeService: FakeMessagingService?,
    id: String,
    state: DeliveryState,
) {
    fakeService?.simulateAdvanceDeliveryState(MessageId(id), state)
}
