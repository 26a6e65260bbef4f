/*
 * Asks the messaging service for a panic wipe, suspending until that call returns.
 */
package com.welvator.app.ui

import com.welvator.core.service.MessagingService

internal suspend fun panicWipe(service: MessagingService) {
    service.requestPanicWipe()
}
