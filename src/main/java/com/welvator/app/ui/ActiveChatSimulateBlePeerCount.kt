/*
 * Sets a simulated BLE peer count on the fake service; nothing happens when it is null.
 */
package com.welvator.app.ui

import com.welvator.app.fake.FakeMessagingService

internal suspend fun activeChatSimulateBlePeerCount(
    fakeService: FakeMessagingService?,
    count: Int,
) {
    fakeService?.simulateBlePeerCount(count)
}
