package com.welvator.app

import com.welvator.core.service.ContactId
import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.ServiceResult

/** Blocks a contact through the core messaging service. */
internal class BlockContactOperation(
    private val contactId: ContactId,
) {
    /**
     * The contact is fixed at construction; the service is passed in on each call.
     */
    suspend operator fun invoke(service: CoreMessagingService): ServiceResult<Unit> =
        service.blockContact(contactId)
}
