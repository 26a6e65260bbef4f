/*
 * Defines the contract between callers and the messaging core. Current state is read from
 * StateFlow properties, which always hold a value and re-emit on change, while changes go through
 * suspend commands that each report their outcome as a ServiceResult. Messages for one contact
 * come separately from observeMessages. start and stop are the lifecycle entry points.
 */
package com.welvator.core.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

public interface MessagingService {
    /**
     * Nullable, so readers must handle the case where no identity is available.
     */
    public val localIdentity: StateFlow<IdentitySummary?>
    public val contacts: StateFlow<List<ContactRecord>>
    /**
     * Uses the same ContactRecord type as contacts but is exposed as a separate list.
     */
    public val messageRequests: StateFlow<List<ContactRecord>>
    public val conversations: StateFlow<List<ConversationSummary>>
    public val meshStatus: StateFlow<MeshStatus>
    public val internetConsent: StateFlow<InternetConsentState>
    public val wipeState: StateFlow<WipeState>

    public suspend fun start(): ServiceResult<Unit>
    public suspend fun stop(): ServiceResult<Unit>

    public suspend fun setDisplayName(displayName: String): ServiceResult<IdentitySummary>

    public suspend fun importContactCard(cardPayload: String): ServiceResult<ContactRecord>
    public suspend fun addContactManually(
        displayName: String,
        ed25519PublicKeyHex: String,
        x25519PublicKeyHex: String
    ): ServiceResult<ContactRecord>
    public suspend fun markContactVerified(contactId: ContactId, confirmedFingerprint: String): ServiceResult<ContactRecord>
    public suspend fun blockContact(contactId: ContactId): ServiceResult<Unit>
    public suspend fun unblockContact(contactId: ContactId): ServiceResult<Unit>
    public suspend fun acceptMessageRequest(contactId: ContactId): ServiceResult<ContactRecord>
    public suspend fun acknowledgeKeyChange(contactId: ContactId, acceptNewKey: Boolean): ServiceResult<ContactRecord>

    public suspend fun sendMessage(contactId: ContactId, body: String): ServiceResult<ChatMessage>
    public suspend fun retryMessage(messageId: MessageId): ServiceResult<Unit>
    /**
     * Unlike the state properties, this is a plain Flow per contact, so it offers no current value
     * to read synchronously.
     */
    public fun observeMessages(contactId: ContactId): Flow<List<ChatMessage>>
    public suspend fun markConversationRead(contactId: ContactId): ServiceResult<Unit>

    // Default implementations succeed without doing anything.
    public suspend fun clearConversation(contactId: ContactId): ServiceResult<Unit> = ServiceResult.Success(Unit)
    public suspend fun clearAllChatHistory(): ServiceResult<Unit> = ServiceResult.Success(Unit)

    /**
     * A call naming only a mode acknowledges neither disclosure and sets no auto-off; the auto-off
     * argument is a duration, while InternetConsentState exposes an absolute autoOffAtEpochMillis.
     */
    public suspend fun setInternetMode(
        mode: InternetMode,
        acknowledgedFirstUseDisclosure: Boolean = false,
        acknowledgedBridgeDisclosure: Boolean = false,
        autoOffDurationMillis: Long? = null
    ): ServiceResult<InternetConsentState>

    public suspend fun disableInternetImmediately(): ServiceResult<Unit>
    /**
     * On success the result carries a list of relay URLs.
     */
    public suspend fun updateNostrRelays(relayUrls: List<String>): ServiceResult<List<String>>

    public suspend fun requestPanicWipe(): ServiceResult<Unit>
}
