/*
 * Seals text chats and delivery receipts into signed, encrypted and fragmented envelopes, and
 * opens reassembled blobs back into verified inner messages. Sealing builds canonical body bytes,
 * hashes and signs them with the local identity, packs the encoded inner message into a padded
 * container, and encrypts it under XChaCha20-Poly1305 with a key derived from an ephemeral X25519
 * exchange. Opening reverses this: recipient tags pick candidate local keys, each is tried for
 * decryption, and the plaintext is then checked against the outer header, timestamps, sender key
 * id and signature. Both sides must build body bytes, signed bytes and AAD identically, or
 * verification fails.
 */
package com.welvator.core.envelope

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.KeyStore
import com.welvator.core.crypto.ProtocolCrypto
import com.welvator.core.crypto.PublicIdentity
import com.welvator.core.store.Bytes

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * canonicalFragPayloadBytes is the fragment payload size handed to the wire frame codec for every
 * sealed message; it defaults to 448.
 */
class EnvelopeProcessor(
    private val crypto: CryptoBackend,
    private val keyStore: KeyStore,
    private val canonicalFragPayloadBytes: Int = 448
) {
    suspend fun sealDirectMessage(
        recipientEd25519Pk: Bytes,
        recipientX25519Pk: Bytes,
        recipientKeyId: Bytes,
        chat: TextChatData,
        createdAtMs: Long,
        expiresAtMs: Long = createdAtMs + 86_400_000L,
        msgIdOverride: Bytes? = null,
        ephemeralSecretOverride: ByteArray? = null
    ): SealedEnvelope {
        val textBytes = chat.text.toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters: 1,800 two-byte characters give 3,600 bytes
        // and are rejected. Empty text is rejected with the same error code.
        if (textBytes.isEmpty() || textBytes.size > 3584) {
            throw ProtocolException(ProtocolError.PAYLOAD_TOO_LARGE)
        }
        val replyBytes = chat.replyToMsgIdHex.toByteArray(Charsets.UTF_8)
        // Layout is a 4-byte big-endian text length, the text, a 2-byte reply length, then the
        // reply bytes; "hi" with an empty reply gives 00 00 00 02 68 69 00 00.
        // buildBodyCanonicalForVerify must rebuild exactly these bytes.
        val bodyCanonical = ByteBuffer.allocate(4 + textBytes.size + 2 + replyBytes.size)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(textBytes.size)
            .put(textBytes)
            .putShort(replyBytes.size.toShort())
            .put(replyBytes)
            .array()
        return sealInternal(
            msgType = 1,
            recipientEd25519Pk = recipientEd25519Pk,
            recipientX25519Pk = recipientX25519Pk,
            recipientKeyId = recipientKeyId,
            bodyCanonical = bodyCanonical,
            chat = chat,
            receipt = null,
            createdAtMs = createdAtMs,
            expiresAtMs = expiresAtMs,
            msgIdOverride = msgIdOverride,
            ephemeralSecretOverride = ephemeralSecretOverride
        )
    }

    suspend fun sealDeliveryReceipt(
        recipientEd25519Pk: Bytes,
        recipientX25519Pk: Bytes,
        recipientKeyId: Bytes,
        receipt: DeliveryReceiptData,
        createdAtMs: Long,
        expiresAtMs: Long = createdAtMs + 86_400_000L,
        msgIdOverride: Bytes? = null,
        ephemeralSecretOverride: ByteArray? = null
    ): SealedEnvelope {
        // A wrong size throws IllegalArgumentException here, while the opening side reports it as
        // BODY_TYPE_MISMATCH.
        require(receipt.ackedMsgId.size == 16) { "ackedMsgId must be 16 bytes" }
        // 24-byte body: the 16-byte acked id followed by receivedAtMs as an 8-byte big-endian
        // long, mirrored by the msgType 2 branch of buildBodyCanonicalForVerify.
        val bodyCanonical = ByteBuffer.allocate(16 + 8)
            .order(ByteOrder.BIG_ENDIAN)
            .put(receipt.ackedMsgId.toByteArray())
            .putLong(receipt.receivedAtMs)
            .array()
        return sealInternal(
            msgType = 2,
            recipientEd25519Pk = recipientEd25519Pk,
            recipientX25519Pk = recipientX25519Pk,
            recipientKeyId = recipientKeyId,
            bodyCanonical = bodyCanonical,
            chat = null,
            receipt = receipt,
            createdAtMs = createdAtMs,
            expiresAtMs = expiresAtMs,
            msgIdOverride = msgIdOverride,
            ephemeralSecretOverride = ephemeralSecretOverride
        )
    }

    private suspend fun sealInternal(
        msgType: Int,
        recipientEd25519Pk: Bytes,
        recipientX25519Pk: Bytes,
        recipientKeyId: Bytes,
        bodyCanonical: ByteArray,
        chat: TextChatData?,
        receipt: DeliveryReceiptData?,
        createdAtMs: Long,
        expiresAtMs: Long,
        msgIdOverride: Bytes?,
        ephemeralSecretOverride: ByteArray?
    ): SealedEnvelope {
        val senderIdentity = keyStore.getOrCreateIdentity()
        // The id is 16 random bytes unless overridden; together with ephemeralSecretOverride this
        // lets a caller reproduce the same envelope.
        val msgId = msgIdOverride ?: Bytes.copyOf(crypto.randomBytes(16))
        val msgIdBytes = msgId.toByteArray()
        // The hash binds msgType to the body, so the signature below covers the body without the
        // body being part of the signed bytes.
        val payloadHash = ProtocolCrypto.computePayloadHash(crypto, msgType, bodyCanonical)
        val canonicalSigned = ProtocolCrypto.buildCanonicalSignedBytes(
            protocolVersion = 1,
            msgType = msgType,
            msgId = msgIdBytes,
            senderIdentity = senderIdentity,
            recipientEd25519Pk = recipientEd25519Pk.toByteArray(),
            recipientKeyId = recipientKeyId.toByteArray(),
            createdAtMs = createdAtMs,
            expiresAtMs = expiresAtMs,
            payloadHash = payloadHash
        )
        val signature = keyStore.signCanonicalBytes(Bytes.copyOf(canonicalSigned))
        val inner = InnerMessageData(
            protocolVersion = 1,
            msgId = msgId,
            senderEd25519Pk = senderIdentity.ed25519PublicKey,
            senderX25519Pk = senderIdentity.x25519PublicKey,
            senderKeyId = senderIdentity.keyId,
            recipientEd25519Pk = recipientEd25519Pk,
            recipientKeyId = recipientKeyId,
            createdAtMs = createdAtMs,
            expiresAtMs = expiresAtMs,
            signature = signature,
            chat = chat,
            receipt = receipt
        )
        val protoBytes = ProtoCodec.encodeInnerMessage(inner)
        val packed = PlaintextContainerCodec.pack(protoBytes)
        // The override is copied so the zeroize calls below wipe the local copy, not the caller's
        // array.
        val ephSk = ephemeralSecretOverride?.copyOf() ?: crypto.x25519GenerateKeyPair().privateKey
        val ephPk = crypto.x25519PublicFromPrivate(ephSk)
        val rXPkBytes = recipientX25519Pk.toByteArray()
        // A null result means no usable shared secret; the ephemeral secret is wiped before
        // throwing, because the finally block further down is not reached yet.
        val ss = crypto.x25519ScalarMult(ephSk, rXPkBytes)
            ?: run {
                crypto.zeroize(ephSk)
                throw ProtocolException(ProtocolError.INVALID_EPHEMERAL_KEY)
            }
        // Key and nonce are derived from the shared secret together with ephPk, the recipient key
        // and msgId, so each message gets its own AEAD material.
        val derived = ProtocolCrypto.deriveAeadMaterial(crypto, ss, ephPk, rXPkBytes, msgIdBytes)
        // The tag lets a receiver find the matching local key by hashing instead of trying every
        // key for decryption.
        val recipientTag = ProtocolCrypto.computeRecipientTag(crypto, rXPkBytes, msgIdBytes, ephPk)
        // Recipient tag (8) + ephemeral public key (32) + AEAD tag (16) on top of the padded bucket
        val totalEncryptedLen = packed.bucketSize + 56
        // The receiver recomputes this from the inner expiresAtMs and requires the header value to
        // be equal.
        val relayExpirySec = ProtocolCrypto.quantizeRelayExpirySec(expiresAtMs)
        // totalEncryptedLen is authenticated: with a 512-byte bucket it is 568, and a header
        // claiming any other length makes decryption fail. The opener rebuilds this AAD from
        // header fields only.
        val aad = ProtocolCrypto.buildAeadAad(
            version = 1,
            msgType = msgType,
            immutableFlags = 0,
            msgId = msgIdBytes,
            relayExpirySec = relayExpirySec,
            totalEncryptedLen = totalEncryptedLen,
            recipientTag = recipientTag,
            ephPk = ephPk
        )
        // The finally block wipes the ephemeral secret, shared secret, derived key material and
        // plaintext container whether encryption returns or throws.
        val encryptedBody = try {
            crypto.xChaCha20Poly1305Encrypt(derived.aeadKey, derived.aeadNonce, packed.containerBytes, aad)
        } finally {
            crypto.zeroize(ephSk)
            crypto.zeroize(ss)
            derived.zeroize(crypto)
            crypto.zeroize(packed.containerBytes)
        }
        // Blob layout: recipient tag | ephemeral public key | ciphertext and tag
        val encryptedBlob = ByteArray(totalEncryptedLen)
        // Offsets: tag at 0 to 8, ephemeral key at 8 to 40, ciphertext from 40; openReassembled
        // splits at the same offsets. The ciphertext must fit in totalEncryptedLen minus 40 bytes,
        // or arraycopy throws.
        System.arraycopy(recipientTag, 0, encryptedBlob, 0, 8)
        System.arraycopy(ephPk, 0, encryptedBlob, 8, 32)
        System.arraycopy(
            encryptedBody,
            0,
            encryptedBlob,
            8 + 32,
            encryptedBody.size
        )
        // Each fragment is wrapped with Bytes.copyOf, so the envelope holds its own frame arrays.
        val frames = WireFrameCodec.fragmentEncryptedBlob(
            msgId = msgId,
            msgType = msgType,
            relayExpirySec = relayExpirySec,
            encryptedBlob = encryptedBlob,
            fragPayloadSize = canonicalFragPayloadBytes
        ).map(Bytes::copyOf)
        return SealedEnvelope(
            msgId = msgId,
            msgType = msgType,
            createdAtMs = createdAtMs,
            expiresAtMs = expiresAtMs,
            relayExpirySec = relayExpirySec,
            codecId = packed.codecId,
            paddingBucketSize = packed.bucketSize,
            encryptedBlob = Bytes.copyOf(encryptedBlob),
            wireFrames = frames
        )
    }

    /**
     * Expects the whole blob already reassembled from frames, with header taken from those frames.
     */
    suspend fun openReassembled(
        header: WireHeader,
        totalEncryptedLen: Int,
        encryptedBlob: ByteArray,
        nowWallMs: Long
    ): OpenedEnvelope {
        requireProto(encryptedBlob.size == totalEncryptedLen, ProtocolError.REASSEMBLY_LEN_MISMATCH)
        // Both the declared-length and the allowed-length checks report REASSEMBLY_LEN_MISMATCH,
        // so callers cannot tell them apart.
        requireProto(totalEncryptedLen in ProtocolConstants.VALID_BLOB_LENS, ProtocolError.REASSEMBLY_LEN_MISMATCH)
        val recipientTag = encryptedBlob.copyOfRange(0, 8)
        val ephemeralKey = encryptedBlob.copyOfRange(
            8,
            8 + 32
        )
        val encryptedBody = encryptedBlob.copyOfRange(8 + 32, encryptedBlob.size)
        // An all-zero ephemeral key is rejected before any key work is done.
        requireProto(!ProtocolCrypto.isAllZero(ephemeralKey), ProtocolError.INVALID_EPHEMERAL_KEY)
        val msgIdBytes = header.msgId.toByteArray()
        // Tags are compared in constant time. More than one local key can match, and every match
        // is kept as a candidate.
        val candidates = keyStore.listDecryptionKeys().filter { key ->
            val expectedTag = ProtocolCrypto.computeRecipientTag(
                crypto = crypto,
                recipientX25519Pk = key.x25519PublicKey.toByteArray(),
                msgId = msgIdBytes,
                ephPk = ephemeralKey
            )
            crypto.constantTimeEquals(recipientTag, expectedTag)
        }
        requireProto(candidates.isNotEmpty(), ProtocolError.NOT_FOR_RECIPIENT)
        // Built from header values so that any change to the header since sealing fails
        // authentication.
        val aad = ProtocolCrypto.buildAeadAad(
            version = header.version,
            msgType = header.msgType,
            immutableFlags = header.immutableFlags,
            msgId = msgIdBytes,
            relayExpirySec = header.relayExpirySec,
            totalEncryptedLen = totalEncryptedLen,
            recipientTag = recipientTag,
            ephPk = ephemeralKey
        )
        val recipientIdentity = keyStore.getOrCreateIdentity()
        for (candidate in candidates) {
            // A null shared secret ends the whole open with INVALID_EPHEMERAL_KEY rather than
            // moving on to the next candidate.
            val ss = keyStore.computeX25519SharedSecret(candidate.keyId, Bytes.copyOf(ephemeralKey))
                ?: throw ProtocolException(ProtocolError.INVALID_EPHEMERAL_KEY)
            val derived = ProtocolCrypto.deriveAeadMaterial(
                crypto = crypto,
                sharedSecret = ss,
                ephPk = ephemeralKey,
                recipientX25519Pk = candidate.x25519PublicKey.toByteArray(),
                msgId = msgIdBytes
            )
            // Secret material is wiped whether decryption returns or throws.
            val plaintext = try {
                crypto.xChaCha20Poly1305Decrypt(derived.aeadKey, derived.aeadNonce, encryptedBody, aad)
            } finally {
                crypto.zeroize(ss)
                derived.zeroize(crypto)
            }
            // A null plaintext means authentication failed for this key, so the loop tries the
            // next candidate; the first success is verified and returned, and if none succeeds
            // AEAD_AUTH_FAILED is thrown.
            if (plaintext != null) {
                return verifyOpenedPlaintext(header, plaintext, recipientIdentity.ed25519PublicKey, candidate.keyId, nowWallMs)
            }
        }
        throw ProtocolException(ProtocolError.AEAD_AUTH_FAILED)
    }

    private fun verifyOpenedPlaintext(
        header: WireHeader,
        plaintext: ByteArray,
        localEd25519Pk: Bytes,
        matchedKeyId: Bytes,
        nowWallMs: Long
    ): OpenedEnvelope {
        val unpacked = PlaintextContainerCodec.unpack(plaintext)
        val inner = ProtoCodec.decodeInnerMessage(unpacked.protoBytes)
        // The inner version and id must equal the outer header's, so a valid inner message cannot
        // be replayed under a different header.
        requireProto(inner.protocolVersion == header.version, ProtocolError.INNER_OUTER_MISMATCH)
        requireProto(inner.msgId == header.msgId, ProtocolError.INNER_OUTER_MISMATCH)
        // The inner recipient must be this device's identity key and the key id whose tag matched.
        requireProto(inner.recipientEd25519Pk == localEd25519Pk, ProtocolError.RECIPIENT_MISMATCH)
        requireProto(inner.recipientKeyId == matchedKeyId, ProtocolError.RECIPIENT_MISMATCH)
        requireProto(inner.senderEd25519Pk.size == 32, ProtocolError.SENDER_KEY_ID_MISMATCH)
        requireProto(inner.senderX25519Pk.size == 32, ProtocolError.SENDER_KEY_ID_MISMATCH)
        requireProto(inner.senderKeyId.size == 8, ProtocolError.SENDER_KEY_ID_MISMATCH)
        // The sender key id must be derivable from the two sender public keys, which ties the
        // claimed id to the keys the signature is checked with.
        val derivedSenderKeyId = ProtocolCrypto.deriveKeyId(crypto, inner.senderEd25519Pk.toByteArray(), inner.senderX25519Pk.toByteArray())
        requireProto(inner.senderKeyId == derivedSenderKeyId, ProtocolError.SENDER_KEY_ID_MISMATCH)
        // Five minutes of clock skew are allowed each way: with now = 1,000,000 ms, createdAtMs up
        // to 1,300,000 and expiresAtMs down to 700,000 still pass.
        requireProto(inner.expiresAtMs > inner.createdAtMs, ProtocolError.INVALID_TIMESTAMPS)
        requireProto(inner.createdAtMs <= nowWallMs + 300_000L, ProtocolError.FUTURE_MESSAGE)
        requireProto(inner.expiresAtMs + 300_000L >= nowWallMs, ProtocolError.EXPIRED)
        requireProto(header.relayExpirySec == ProtocolCrypto.quantizeRelayExpirySec(inner.expiresAtMs), ProtocolError.RELAY_EXPIRY_MISMATCH)
        // Rebuilds the body from the decoded chat or receipt, since only the hash of those bytes
        // was signed.
        val bodyCanonical = buildBodyCanonicalForVerify(header.msgType, inner)
        val payloadHash = ProtocolCrypto.computePayloadHash(crypto, header.msgType, bodyCanonical)
        val senderIdentity = PublicIdentity(inner.senderEd25519Pk, inner.senderX25519Pk, inner.senderKeyId)
        // Rebuilt from the inner fields in the same field order as when sealing; any difference in
        // a field makes the signature check fail.
        val canonicalSigned = ProtocolCrypto.buildCanonicalSignedBytes(
            protocolVersion = inner.protocolVersion,
            msgType = header.msgType,
            msgId = inner.msgId.toByteArray(),
            senderIdentity = senderIdentity,
            recipientEd25519Pk = inner.recipientEd25519Pk.toByteArray(),
            recipientKeyId = inner.recipientKeyId.toByteArray(),
            createdAtMs = inner.createdAtMs,
            expiresAtMs = inner.expiresAtMs,
            payloadHash = payloadHash
        )
        requireProto(inner.signature.size == 64, ProtocolError.INVALID_SIGNATURE)
        val ok = crypto.ed25519VerifyDetached(inner.signature.toByteArray(), canonicalSigned, inner.senderEd25519Pk.toByteArray())
        requireProto(ok, ProtocolError.INVALID_SIGNATURE)
        // The ttl comes from the outer header and the codec id from the unpacked container;
        // neither is part of the signature.
        return OpenedEnvelope(header.msgType, header.ttl, unpacked.codecId, inner)
    }

    /**
     * Each branch must produce the same bytes as the matching seal method; an unknown msgType
     * throws UNSUPPORTED_MSG_TYPE.
     */
    private fun buildBodyCanonicalForVerify(msgType: Int, inner: InnerMessageData): ByteArray = when (msgType) {
        1 -> {
            // A chat message must carry a chat body and no receipt; otherwise BODY_TYPE_MISMATCH.
            requireProto(inner.chat != null && inner.receipt == null, ProtocolError.BODY_TYPE_MISMATCH)
            val chat = requireNotNull(inner.chat)
            val textBytes = chat.text.toByteArray(Charsets.UTF_8)
            val replyBytes = chat.replyToMsgIdHex.toByteArray(Charsets.UTF_8)
            ByteBuffer.allocate(4 + textBytes.size + 2 + replyBytes.size)
                .order(ByteOrder.BIG_ENDIAN)
                .putInt(textBytes.size)
                .put(textBytes)
                .putShort(replyBytes.size.toShort())
                .put(replyBytes)
                .array()
        }
        2 -> {
            val receipt = inner.receipt
            // A receipt message must carry a receipt and no chat body.
            requireProto(receipt != null && inner.chat == null, ProtocolError.BODY_TYPE_MISMATCH)
            val validReceipt = requireNotNull(receipt)
            // A receipt whose acked id is not 16 bytes is reported as BODY_TYPE_MISMATCH instead
            // of failing inside the buffer write.
            requireProto(validReceipt.ackedMsgId.size == 16, ProtocolError.BODY_TYPE_MISMATCH)
            ByteBuffer.allocate(16 + 8)
                .order(ByteOrder.BIG_ENDIAN)
                .put(validReceipt.ackedMsgId.toByteArray())
                .putLong(validReceipt.receivedAtMs)
                .array()
        }
        else -> throw ProtocolException(ProtocolError.UNSUPPORTED_MSG_TYPE)
    }
}
