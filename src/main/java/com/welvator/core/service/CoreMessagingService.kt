package com.welvator.core.service

import com.welvator.core.store.AppSettings
import com.welvator.core.store.ContactTrustState
import com.welvator.core.store.StoredContact
import com.welvator.core.store.StoredDeliveryStatus
import com.welvator.core.store.StoredMessage

internal fun StoredContact.toContactRecord(): ContactRecord {
    // BLOCKED and UNKNOWN_REQUEST both map to UNVERIFIED, so only relation tells them apart.
    val (verification, relation) = when (trustState) {
        ContactTrustState.UNKNOWN_REQUEST -> VerificationStatus.UNVERIFIED to ContactRelation.MESSAGE_REQUEST
        ContactTrustState.UNVERIFIED -> VerificationStatus.UNVERIFIED to ContactRelation.CONTACT
        ContactTrustState.VERIFIED -> VerificationStatus.VERIFIED to ContactRelation.CONTACT
        ContactTrustState.KEY_CHANGED -> VerificationStatus.KEY_CHANGED to ContactRelation.CONTACT
        ContactTrustState.BLOCKED -> VerificationStatus.UNVERIFIED to ContactRelation.BLOCKED
    }
    // The contact id is the lowercase hex of the Ed25519 key, so the same key always gives the
    // same id.
    return ContactRecord(
        contactId = ContactId(ed25519Pk.toHexLower()),
        displayName = displayName,
        ed25519Pk = ed25519Pk.toHexLower(),
        x25519Pk = x25519Pk.toHexLower(),
        keyId = keyId.toHexLower(),
        fingerprint = fingerprint,
        verificationStatus = verification,
        relation = relation,
        previousKeyId = previousKeyId?.toHexLower(),
        addedAtEpochMillis = addedAtMs,
        verifiedAtEpochMillis = verifiedAtMs,
    )
}

internal fun StoredMessage.toChatMessage(
    internetMode: InternetMode,
    hasLocalPeer: Boolean,
): ChatMessage {
    // Only the first transport is shown in delivery states; an empty list gives UNKNOWN.
    val primaryTransport = transportsUsed.firstOrNull() ?: TransportKind.UNKNOWN
    val state = when (deliveryStatus) {
        // WaitingInternetOff applies only to queued outbound messages when internet is off and no
        // local peer is reachable; all other queued messages stay Queued.
        StoredDeliveryStatus.QUEUED -> if (
            direction == MessageDirection.OUTBOUND &&
            internetMode == InternetMode.OFF &&
            !hasLocalPeer
        ) DeliveryState.WaitingInternetOff else DeliveryState.Queued
        // Sent, SentUnconfirmed and Delivered all carry savedAtMs as their timestamp.
        StoredDeliveryStatus.SENT -> DeliveryState.Sent(primaryTransport, timestamps.savedAtMs)
        StoredDeliveryStatus.SENT_UNCONFIRMED -> DeliveryState.SentUnconfirmed(primaryTransport, timestamps.savedAtMs)
        StoredDeliveryStatus.DELIVERED_CONFIRMED -> DeliveryState.Delivered(primaryTransport, timestamps.savedAtMs)
        StoredDeliveryStatus.EXPIRED -> DeliveryState.Expired(timestamps.expiresAtMs)
    }
    return ChatMessage(
        messageId = MessageId(msgId.toHexLower()),
        peerContactId = ContactId(conversationPeerEd25519Pk.toHexLower()),
        direction = direction,
        text = text,
        sentAtEpochMillis = timestamps.createdAtMs,
        expiresAtEpochMillis = timestamps.expiresAtMs,
        deliveryState = state,
        transportsUsed = transportsUsed,
    )
}

/** Maps settings to the consent model. */
internal fun AppSettings.toConsentState(isShuttingDown: Boolean): InternetConsentState =
    InternetConsentState(
        mode = internetMode,
        internetFirstUseAccepted = internetDisclosureAccepted,
        bridgeOptInAccepted = bridgeOptInAccepted,
        autoOffAtEpochMillis = autoOffAtEpochMillis,
        relayUrls = nostrRelayUrls,
        isShuttingDown = isShuttingDown,
    )
