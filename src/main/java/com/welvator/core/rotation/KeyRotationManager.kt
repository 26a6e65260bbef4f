/*
 * Builds and checks key rotation statements in which an old and a new Ed25519 key each sign the
 * same fixed-layout body, and applies accepted statements to a stored contact.
 * createSignedStatement makes both signatures. verifyStatement runs size, version and time checks
 * before the key-id and signature checks. applyRotation verifies the statement, finds the contact
 * by its old public key, and refuses blocked contacts or a key-id mismatch. Only after all of that
 * does it write the new keys.
 */
package com.welvator.core.rotation

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.ProtocolCrypto
import com.welvator.core.store.Bytes
import com.welvator.core.store.ContactStore
import com.welvator.core.store.ContactTrustState
import com.welvator.core.store.StoredContact
import java.nio.ByteBuffer
import java.nio.ByteOrder

object KeyRotationManager {
    /**
     * The two prefixes are prepended to the same canonical body, so the old and new signatures
     * always cover different messages.
     */
    private val DOMAIN_OLD = "welvator.v1.keyrot.old".toByteArray(Charsets.US_ASCII)
    private val DOMAIN_NEW = "welvator.v1.keyrot.new".toByteArray(Charsets.US_ASCII)

    fun createSignedStatement(
        crypto: CryptoBackend,
        oldEd25519Seed: ByteArray,
        oldKeyId: Bytes,
        newEd25519Seed: ByteArray,
        newX25519Pk: Bytes,
        issuedAtMs: Long,
        expiresAtMs: Long
    ): KeyRotationStatement {
        val oldEdPk = Bytes.copyOf(crypto.ed25519PublicFromSeed(oldEd25519Seed))
        val newEdPk = Bytes.copyOf(crypto.ed25519PublicFromSeed(newEd25519Seed))
        // The new key id is derived here, not passed in. Verification recomputes it from the same
        // two public keys, so both sides must derive it identically.
        val newKeyId = ProtocolCrypto.deriveKeyId(crypto, newEdPk.toByteArray(), newX25519Pk.toByteArray())

        val body = canonicalBody(
            1, oldEdPk, oldKeyId, newEdPk, newX25519Pk, newKeyId, issuedAtMs, expiresAtMs
        )
        // Both seeds sign, which binds the old and the new key to one body. Verification rebuilds
        // that body from the statement fields, so changing any field after signing makes both
        // signatures fail.
        val oldSig = Bytes.copyOf(crypto.ed25519SignDetached(DOMAIN_OLD + body, oldEd25519Seed))
        val newSig = Bytes.copyOf(crypto.ed25519SignDetached(DOMAIN_NEW + body, newEd25519Seed))

        return KeyRotationStatement(
            version = 1,
            oldEd25519Pk = oldEdPk,
            oldKeyId = oldKeyId,
            newEd25519Pk = newEdPk,
            newX25519Pk = newX25519Pk,
            newKeyId = newKeyId,
            issuedAtMs = issuedAtMs,
            expiresAtMs = expiresAtMs,
            oldKeySignature = oldSig,
            newKeySignature = newSig
        )
    }

    fun verifyStatement(crypto: CryptoBackend, stmt: KeyRotationStatement, nowWallMs: Long): Boolean {
        if (!isStructurallyValid(stmt, nowWallMs)) return false
        return verifyKeyIdAndSignatures(crypto, stmt)
    }

    /**
     * Keys must be 32 bytes, key ids 8 and signatures 64. Expiry is inclusive: with issuedAt 1000
     * and expiresAt 5000, a now of 5000 passes and 5001 fails. An expiresAt equal to issuedAt is
     * rejected.
     */
    private fun isStructurallyValid(stmt: KeyRotationStatement, nowWallMs: Long): Boolean {
        val sizesOk = stmt.oldEd25519Pk.size == 32 &&
            stmt.newEd25519Pk.size == 32 &&
            stmt.newX25519Pk.size == 32 &&
            stmt.oldKeyId.size == 8 &&
            stmt.newKeyId.size == 8 &&
            stmt.oldKeySignature.size == 64 &&
            stmt.newKeySignature.size == 64

        val timesOk = stmt.expiresAtMs > stmt.issuedAtMs && nowWallMs <= stmt.expiresAtMs

        return stmt.version == 1 &&
            sizesOk &&
            timesOk &&
            !ProtocolCrypto.isAllZero(stmt.newX25519Pk.toByteArray())
    }

    /**
     * Both signatures are verified even when the key id is wrong. The result is true only when the
     * recomputed key id matches and both signatures verify.
     */
    private fun verifyKeyIdAndSignatures(crypto: CryptoBackend, stmt: KeyRotationStatement): Boolean {
        val expectedNewKeyId = ProtocolCrypto.deriveKeyId(
            crypto,
            stmt.newEd25519Pk.toByteArray(),
            stmt.newX25519Pk.toByteArray()
        )
        
        val body = canonicalBody(
            stmt.version, stmt.oldEd25519Pk, stmt.oldKeyId, stmt.newEd25519Pk,
            stmt.newX25519Pk, stmt.newKeyId, stmt.issuedAtMs, stmt.expiresAtMs
        )

        val oldOk = crypto.ed25519VerifyDetached(
            stmt.oldKeySignature.toByteArray(),
            DOMAIN_OLD + body,
            stmt.oldEd25519Pk.toByteArray()
        )
        val newOk = crypto.ed25519VerifyDetached(
            stmt.newKeySignature.toByteArray(),
            DOMAIN_NEW + body,
            stmt.newEd25519Pk.toByteArray()
        )

        return stmt.newKeyId == expectedNewKeyId && oldOk && newOk
    }

    suspend fun applyRotation(
        crypto: CryptoBackend,
        contactStore: ContactStore,
        stmt: KeyRotationStatement,
        nowWallMs: Long
    ): KeyRotationResult {
        if (!verifyStatement(crypto, stmt, nowWallMs)) {
            return KeyRotationResult.Rejected("Invalid or expired key rotation signature")
        }

        // The lookup uses the old public key that the old signature has just bound, so only the
        // contact already holding that key can be updated.
        val contact = contactStore.getByEd25519Pk(stmt.oldEd25519Pk)
            ?: return KeyRotationResult.Rejected("Unknown contact")

        if (contact.trustState == ContactTrustState.BLOCKED) {
            return KeyRotationResult.Rejected("Contact is blocked")
        }

        // This rejects a statement whose old public key matches the stored contact but whose
        // claimed old key id does not.
        if (contact.keyId != stmt.oldKeyId) {
            return KeyRotationResult.Rejected("Old key_id does not match stored contact")
        }

        return commitVerifiedRotation(crypto, contactStore, contact, stmt, nowWallMs)
    }

    private suspend fun commitVerifiedRotation(
        crypto: CryptoBackend,
        contactStore: ContactStore,
        existing: StoredContact,
        stmt: KeyRotationStatement,
        nowWallMs: Long
    ): KeyRotationResult {
        val newFp = ProtocolCrypto.deriveFingerprint(crypto, stmt.newEd25519Pk.toByteArray(), stmt.newX25519Pk.toByteArray())

        // A VERIFIED contact stays verified, with verifiedAtMs set to now. Any other state becomes
        // KEY_CHANGED with verifiedAtMs cleared. The old key id is kept in previousKeyId.
        val isVerified = existing.trustState == ContactTrustState.VERIFIED
        val updated = existing.copy(
            ed25519Pk = stmt.newEd25519Pk,
            x25519Pk = stmt.newX25519Pk,
            keyId = stmt.newKeyId,
            trustState = if (isVerified) ContactTrustState.VERIFIED else ContactTrustState.KEY_CHANGED,
            fingerprint = newFp,
            verifiedAtMs = if (isVerified) nowWallMs else null,
            previousKeyId = existing.keyId
        )
        contactStore.upsertContact(updated)

        return if (isVerified) KeyRotationResult.AutoAcceptedVerified(stmt.newKeyId) 
               else KeyRotationResult.RequiresUserConfirmation(stmt.newKeyId)
    }

    private fun canonicalBody(
        version: Int,
        oldEdPk: Bytes,
        oldKeyId: Bytes,
        newEdPk: Bytes,
        newXPk: Bytes,
        newKeyId: Bytes,
        issuedAtMs: Long,
        expiresAtMs: Long
    ): ByteArray {
        // The layout is 1 version byte, then the 32-byte old key, 8-byte old id, 32-byte new
        // Ed25519 key, 32-byte new X25519 key and 8-byte new id. Two big-endian 8-byte times
        // follow, for 129 bytes in total. A longer input throws BufferOverflowException, and a
        // shorter one leaves trailing zeros.
        return ByteBuffer.allocate(1 + 32 + 8 + 32 + 32 + 8 + 8 + 8)
            .order(ByteOrder.BIG_ENDIAN)
            .put(version.toByte())
            .put(oldEdPk.toByteArray())
            .put(oldKeyId.toByteArray())
            .put(newEdPk.toByteArray())
            .put(newXPk.toByteArray())
            .put(newKeyId.toByteArray())
            .putLong(issuedAtMs)
            .putLong(expiresAtMs)
            .array()
    }
}
