/*
 * Starts the messaging service from a suspend call in UI code.
 */
package com.welvator.app.ui

import com.welvator.core.service.MessagingService

internal suspend fun startMessaging(service: MessagingService) {
    service.start()
}
