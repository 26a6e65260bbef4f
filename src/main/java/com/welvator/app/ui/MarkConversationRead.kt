/*
 * Wraps a raw string id in ContactId before marking that conversation read.
 */
package com.welvator.app.ui

import com.welvator.core.service.ContactId
import com.welvator.core.service.MessagingService

suspend fun markConversationRead(service: MessagingService, id: String) =
    service.markConversationRead(ContactId(id))
