/*
 * Holds a contact ID so that clearing that one conversation can run later against whichever
 * CoreMessagingService is passed in.
 */
package com.welvator.app

import com.welvator.core.service.ContactId
import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.ServiceResult

/** Clears one conversation through the core messaging service. */
internal class ClearConversationOperation(
    private val contactId: ContactId,
) {
    /**
     * Passes the stored ID straight through and returns the service's ServiceResult unchanged.
     */
    suspend operator fun invoke(service: CoreMessagingService): ServiceResult<Unit> =
        service.clearConversation(contactId)
}
