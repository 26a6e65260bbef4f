/*
 * Seeded contacts plus messages keyed by contact ID, where a contact may have no key.
 */
package com.welvator.app.fake

import com.welvator.core.service.ChatMessage
import com.welvator.core.service.ContactId
import com.welvator.core.service.ContactRecord

data class SeededDemoData(
    val contacts: List<ContactRecord>,
    val messagesByContact: Map<ContactId, List<ChatMessage>>,
)
