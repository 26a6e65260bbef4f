/*
 * Mirrors core conversations into the service until an exception, such as cancellation, stops
 * collection.
 */
package com.welvator.app

import com.welvator.core.service.CoreMessagingService

internal suspend fun AndroidWelvaTorService.forwardConversations(core: CoreMessagingService): Nothing {
    core.conversations.collect(ConversationsCollector(this))
}
