package com.welvator.core.service

import com.welvator.core.store.AppSettings

import kotlinx.coroutines.flow.FlowCollector

internal class InternetConsentPublisher(
    private val service: CoreMessagingService,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // Passes isShuttingDown = false on every emission, whatever the incoming settings
        // hold.
        service._internetConsent.value = value.toConsentState(isShuttingDown = false)
    }
}
