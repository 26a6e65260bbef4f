/*
 * Passes the display name and both hex key strings unchanged to addContactManually, doing no
 * parsing or checking of its own.
 */
package com.welvator.app

import com.welvator.core.service.ContactRecord
import com.welvator.core.service.CoreMessagingService
import com.welvator.core.service.ServiceResult

internal suspend fun CoreMessagingService.addContactManuallyCall(displayName: String, ed25519PublicKeyHex: String, x25519PublicKeyHex: String): ServiceResult<ContactRecord> = addContactManually(displayName, ed25519PublicKeyHex, x25519PublicKeyHex)
