/*
 * Injects a fixed incoming request on the fake service, and a null service skips it.
 */
package com.welvator.app.ui

import com.welvator.app.fake.FakeMessagingService

suspend fun simulateNearbyRelayRequest(service: FakeMessagingService?) {
    service?.simulateIncomingRequest("Nearby Relay User", "Hello from offline BLE neighbor!")
}
