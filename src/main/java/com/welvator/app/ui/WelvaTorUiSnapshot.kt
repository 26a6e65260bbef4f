/*
 * Bundles the messaging state the UI reads into one data class value, with field-by-field equality
 * and copy.
 */
package com.welvator.app.ui

import com.welvator.core.service.ContactRecord
import com.welvator.core.service.ConversationSummary
import com.welvator.core.service.IdentitySummary
import com.welvator.core.service.InternetConsentState
import com.welvator.core.service.MeshStatus
import com.welvator.core.service.WipeState

/**
 * A null localIdentity means no identity summary is present; message requests share the
 * ContactRecord type with contacts but stay in their own list.
 */
internal data class WelvaTorUiSnapshot(
    val localIdentity: IdentitySummary?,
    val conversations: List<ConversationSummary>,
    val contacts: List<ContactRecord>,
    val messageRequests: List<ContactRecord>,
    val meshStatus: MeshStatus,
    val internetConsent: InternetConsentState,
    val wipeState: WipeState,
)
