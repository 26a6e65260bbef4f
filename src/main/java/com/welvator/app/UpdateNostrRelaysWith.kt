/*
 * Hands a list of Nostr relay URLs to the messaging service.
 */
package com.welvator.app

import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.ServiceResult

/**
 * The list is passed as given, and the result is whatever updateNostrRelays returns.
 */
internal suspend fun CoreMessagingService.updateNostrRelaysWith(
    relayUrls: List<String>,
): ServiceResult<List<String>> = updateNostrRelays(relayUrls = relayUrls)
