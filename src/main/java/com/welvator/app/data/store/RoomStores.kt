/*
 * Converts the core store models to and from the flat database entity classes and back. Byte
 * values are stored as lowercase hex text and enums by their names. The transport set is stored as
 * comma-separated text and relay URLs as newline-separated text. Each toEntity has a matching
 * toModel. When read back, most enum names go through valueOf and throw if unknown, while unknown
 * transport names are skipped instead.
 */
package com.welvator.app.data.store

import com.welvator.app.data.db.AppSettingsEntity
import com.welvator.app.data.db.ContactEntity
import com.welvator.app.data.db.MessageEntity
import com.welvator.app.data.db.PartialAssemblyEntity
import com.welvator.app.data.db.QueueEntryEntity
import com.welvator.app.data.db.QueueFragmentEntity
import com.welvator.core.service.InternetMode
import com.welvator.core.service.MessageDirection
import com.welvator.core.service.TransportKind
import com.welvator.core.store.AppSettings
import com.welvator.core.store.Bytes
import com.welvator.core.store.ContactTrustState
import com.welvator.core.store.MessageTimestamps
import com.welvator.core.store.PartialAssemblyMeta
import com.welvator.core.store.PartialFrameHeader
import com.welvator.core.store.QueueEntry
import com.welvator.core.store.QueueRetryState
import com.welvator.core.store.StoredContact
import com.welvator.core.store.StoredDeliveryStatus
import com.welvator.core.store.StoredMessage
import com.welvator.core.store.StoredWireFragment

// ----- Transports set <-> CSV -----

internal fun encodeTransportsCsv(transports: Set<TransportKind>): String =
    transports.joinToString(",") { it.name }

/**
 * Each comma-separated piece is looked up by exact enum name. A piece that matches no
 * TransportKind is dropped rather than failing the whole row, and repeated names collapse into one
 * set entry.
 */
internal fun parseTransportsCsv(csv: String): Set<TransportKind> =
    if (csv.isBlank()) {
        // A blank string would split into one empty piece that matches no name, so returning early
        // gives the same empty set without the lookup. It is also what an empty set encodes to.
        emptySet()
    } else {
        // Pieces are not trimmed, so a piece with a space next to the comma does not match and is
        // dropped.
        csv
            .split(",")
            .mapNotNull { runCatching { TransportKind.valueOf(it) }.getOrNull() }
            .toSet()
    }

// ----- Converters -----

internal fun StoredMessage.toEntity(): MessageEntity =
    MessageEntity(
        msgIdHex = msgId.toHexLower(),
        peerEd25519Hex = conversationPeerEd25519Pk.toHexLower(),
        direction = direction.name,
        text = text,
        replyToMsgIdHex = replyToMsgIdHex,
        createdAtMs = timestamps.createdAtMs,
        expiresAtMs = timestamps.expiresAtMs,
        savedAtMs = timestamps.savedAtMs,
        deliveryStatus = deliveryStatus.name,
        transportsUsedCsv = encodeTransportsCsv(transportsUsed),
        isRequest = isRequest,
        isRead = isRead,
    )

/**
 * Direction and delivery status are read with valueOf, so a stored name that no longer exists
 * throws here. This differs from transportsUsed, where unknown names are silently left out.
 */
internal fun MessageEntity.toModel(): StoredMessage =
    StoredMessage(
        msgId = Bytes.fromHex(msgIdHex),
        conversationPeerEd25519Pk = Bytes.fromHex(peerEd25519Hex),
        direction = MessageDirection.valueOf(direction),
        text = text,
        replyToMsgIdHex = replyToMsgIdHex,
        timestamps = MessageTimestamps(createdAtMs, expiresAtMs, savedAtMs),
        deliveryStatus = StoredDeliveryStatus.valueOf(deliveryStatus),
        transportsUsed = parseTransportsCsv(transportsUsedCsv),
        isRequest = isRequest,
        isRead = isRead,
    )

/**
 * The frame header's fields are flattened into separate columns next to the assembly's own fields.
 * The received bitmap is passed through unchanged.
 */
internal fun PartialAssemblyMeta.toEntity(): PartialAssemblyEntity =
    PartialAssemblyEntity(
        msgIdHex = msgId.toHexLower(),
        version = header.version,
        msgType = header.msgType,
        immutableFlags = header.immutableFlags,
        fragTotal = header.fragTotal,
        totalEncryptedLen = header.totalEncryptedLen,
        relayExpirySec = header.relayExpirySec,
        sourceNeighborKey = sourceNeighborKey,
        firstSeenWallMs = firstSeenWallMs,
        timeoutAtWallMs = timeoutAtWallMs,
        receivedBitmap = receivedBitmap,
    )

/**
 * Rebuilds PartialFrameHeader from the flattened columns, so every header field added to the model
 * must also be mapped in both directions here.
 */
internal fun PartialAssemblyEntity.toModel(): PartialAssemblyMeta =
    PartialAssemblyMeta(
        msgId = Bytes.fromHex(msgIdHex),
        header = PartialFrameHeader(
            version = version,
            msgType = msgType,
            immutableFlags = immutableFlags,
            fragTotal = fragTotal,
            totalEncryptedLen = totalEncryptedLen,
            relayExpirySec = relayExpirySec,
        ),
        sourceNeighborKey = sourceNeighborKey,
        firstSeenWallMs = firstSeenWallMs,
        timeoutAtWallMs = timeoutAtWallMs,
        receivedBitmap = receivedBitmap,
    )

/**
 * The caller supplies the row key separately. The real message id is still written to msgIdHex,
 * and a missing recipient key is stored as null rather than as an empty hex string.
 */
internal fun QueueEntry.toEntity(entryKey: String): QueueEntryEntity =
    QueueEntryEntity(
        entryKeyHex = entryKey,
        msgIdHex = msgId.toHexLower(),
        msgType = msgType,
        recipientX25519Hex = recipientX25519Pk?.toHexLower(),
        isRelayedThirdParty = isRelayedThirdParty,
        sourcePeerHint = sourcePeerHint,
        createdAtMs = createdAtMs,
        expiresAtMs = expiresAtMs,
        relayExpirySec = relayExpirySec,
        attemptCount = retryState.attemptCount,
        nextRetryAtMs = retryState.nextRetryAtMs,
        status = retryState.status.name,
    )

/**
 * The status goes through valueOf, so an unknown stored name throws. The model's msgId is the
 * entry key (a relay entry's id plus fragment index), under which its fragments are found and removed.
 */
internal fun QueueEntryEntity.toModel(): QueueEntry =
    QueueEntry(
        msgId = Bytes.fromHex(entryKeyHex),
        msgType = msgType,
        recipientX25519Pk = recipientX25519Hex?.let { Bytes.fromHex(it) },
        isRelayedThirdParty = isRelayedThirdParty,
        sourcePeerHint = sourcePeerHint,
        createdAtMs = createdAtMs,
        expiresAtMs = expiresAtMs,
        relayExpirySec = relayExpirySec,
        retryState = QueueRetryState(
            attemptCount = attemptCount,
            nextRetryAtMs = nextRetryAtMs,
            status = StoredDeliveryStatus.valueOf(status),
        ),
    )

/**
 * The entry key ties each fragment row to its queue entry row. Unlike the queue entry, the
 * fragment keeps its own message id when read back. The frame bytes are stored as hex, so the
 * column holds two characters per byte.
 */
internal fun StoredWireFragment.toEntity(entryKey: String): QueueFragmentEntity =
    QueueFragmentEntity(
        entryKeyHex = entryKey,
        msgIdHex = msgId.toHexLower(),
        fragIndex = fragIndex,
        fragTotal = fragTotal,
        frameHex = frameBytes.toHexLower(),
    )

/**
 * Index and total are copied as stored, with no check that the index is below the total.
 */
internal fun QueueFragmentEntity.toModel(): StoredWireFragment =
    StoredWireFragment(
        msgId = Bytes.fromHex(msgIdHex),
        fragIndex = fragIndex,
        fragTotal = fragTotal,
        frameBytes = Bytes.fromHex(frameHex),
    )

/**
 * A missing previous key id is stored as null, and the trust state is stored by its enum name.
 */
internal fun StoredContact.toEntity(): ContactEntity =
    ContactEntity(
        ed25519Hex = ed25519Pk.toHexLower(),
        x25519Hex = x25519Pk.toHexLower(),
        keyIdHex = keyId.toHexLower(),
        displayName = displayName,
        trustState = trustState.name,
        fingerprint = fingerprint,
        addedAtMs = addedAtMs,
        verifiedAtMs = verifiedAtMs,
        previousKeyIdHex = previousKeyId?.toHexLower(),
    )

/**
 * The trust state goes through valueOf, so an unknown stored name throws rather than falling back
 * to a default.
 */
internal fun ContactEntity.toModel(): StoredContact =
    StoredContact(
        ed25519Pk = Bytes.fromHex(ed25519Hex),
        x25519Pk = Bytes.fromHex(x25519Hex),
        keyId = Bytes.fromHex(keyIdHex),
        displayName = displayName,
        trustState = ContactTrustState.valueOf(trustState),
        fingerprint = fingerprint,
        addedAtMs = addedAtMs,
        verifiedAtMs = verifiedAtMs,
        previousKeyId = previousKeyIdHex?.let { Bytes.fromHex(it) },
    )

/**
 * The id is always 1, so every save writes the same single settings row. Relay URLs are joined
 * with newlines, so the list [a, b] becomes the text "a\nb".
 */
internal fun AppSettings.toEntity(): AppSettingsEntity =
    AppSettingsEntity(
        id = 1,
        internetMode = internetMode.name,
        internetDisclosureAccepted = internetDisclosureAccepted,
        bridgeOptInAccepted = bridgeOptInAccepted,
        autoOffAtMs = autoOffAtEpochMillis,
        nostrRelaysNewline = nostrRelayUrls.joinToString("\n"),
        localDisplayName = localDisplayName,
    )

/**
 * Splitting on line breaks and dropping blank lines turns "a\nb" back into [a, b]. Empty text
 * becomes an empty list rather than a list holding one blank URL.
 */
internal fun AppSettingsEntity.toModel(): AppSettings =
    AppSettings(
        internetMode = InternetMode.valueOf(internetMode),
        internetDisclosureAccepted = internetDisclosureAccepted,
        bridgeOptInAccepted = bridgeOptInAccepted,
        autoOffAtEpochMillis = autoOffAtMs,
        nostrRelayUrls = nostrRelaysNewline.lines().filter { it.isNotBlank() },
        localDisplayName = localDisplayName,
    )
