package com.welvator.core.service

/**
 * All typed failure modes the mesh service can produce.
 *
 * Subtypes are sealed so exhaustive `when` expressions compile correctly.
 */
sealed interface ServiceError {

    /**
     * The service has been wiped.
     */
    data object ServiceWiped : ServiceError

    /**
     * A disclosure must be acknowledged before the operation can proceed.
     *
     * @property disclosureType Type of the disclosure the user must see.
     */
    data class DisclosureRequired(
        val disclosureType: DisclosureType
    ) : ServiceError

    /**
     * Contact not found.
     *
     * @property contactId The contact identifier that was not found.
     */
    data class ContactNotFound(val contactId: ContactId) : ServiceError

    /**
     * Contact is blocked.
     *
     * @property contactId The blocked contact identifier.
     */
    data class ContactBlocked(val contactId: ContactId) : ServiceError

    /**
     * Message not found.
     *
     * @property messageId The message identifier.
     */
    data class MessageNotFound(val messageId: MessageId) : ServiceError

    /**
     * Payload exceeds a byte cap.
     *
     * @property actualBytes  Actual byte length of the payload.
     * @property maxBytes     Ceiling in bytes.
     */
    data class MessageTooLarge(val actualBytes: Int, val maxBytes: Int) : ServiceError

    /**
     * A required input was invalid.
     *
     * @property reason Description of the invalid input.
     */
    data class InvalidInput(val reason: String) : ServiceError

    /**
     * Relay URL is invalid.
     *
     * @property relayUrl The invalid relay URL.
     */
    data class InvalidRelayUrl(val relayUrl: String) : ServiceError

    /**
     * An unexpected failure occurred.
     *
     * @property reason Description of the failure.
     */
    data class Unexpected(val reason: String) : ServiceError

    /**
     * A storage failure occurred.
     *
     * @property reason Short description of which store failed.
     */
    data class StorageFailure(val reason: String) : ServiceError

    /**
     * Contact's fingerprint does not match the one pinned at verification time.
     *
     * @property contactId The contact whose fingerprint changed.
     */
    data class FingerprintMismatch(val contactId: ContactId) : ServiceError
}
