/*
 * Checks key rotation: a statement signed with a contact's old Ed25519 seed announces new keys,
 * and applyRotation updates the stored contact depending on its trust state. Each test builds its
 * own statement and contact store from the same old identity. A verified contact is re-verified
 * automatically, while an unverified one is marked KEY_CHANGED for the user to confirm. Forged,
 * expired, blocked and unknown cases are all rejected.
 */
package com.welvator.core.rotation

import com.welvator.app.data.crypto.LazySodiumAndroidBackend
import com.welvator.core.crypto.ProtocolCrypto
import com.welvator.core.store.Bytes
import com.welvator.core.store.ContactTrustState
import com.welvator.core.store.InMemoryContactStore
import com.welvator.core.store.StoredContact
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyRotationManagerTest {
    private val crypto = LazySodiumAndroidBackend()
    /**
     * The old seed both signs the statement and yields the old Ed25519 key that contacts know.
     */
    private val oldSeed = crypto.randomBytes(32)
    private val oldEd = Bytes.copyOf(crypto.ed25519PublicFromSeed(oldSeed))
    private val oldX = Bytes.copyOf(crypto.x25519GenerateKeyPair().publicKey)
    private val oldKeyId = ProtocolCrypto.deriveKeyId(crypto, oldEd.toByteArray(), oldX.toByteArray())
    private val newX = Bytes.copyOf(crypto.x25519GenerateKeyPair().publicKey)
    /**
     * A fixed instant keeps the validity window and expiry arithmetic exact.
     */
    private val now = 1_700_000_000_000L

    /**
     * A new random seed is passed with the new X25519 key. The statement is valid from `now` until
     * `now` + 86,400,000 ms, one day later.
     */
    private fun statement() = KeyRotationManager.createSignedStatement(
        crypto, oldSeed, oldKeyId, crypto.randomBytes(32), newX, now, now + 86_400_000L,
    )

    /**
     * Each call gives a fresh store holding the contact under its old keys, with a verification
     * time of 1.
     */
    private suspend fun storeWith(trust: ContactTrustState) = InMemoryContactStore().also {
        it.upsertContact(StoredContact(oldEd, oldX, oldKeyId, "Bo", trust, "fp", 0L, verifiedAtMs = 1L))
    }

    @Test
    fun signedRotationIsAppliedAndOnlyVerifiedContactsStayVerified(): Unit = runBlocking {
        val stmt = statement()
        val unverified = storeWith(ContactTrustState.UNVERIFIED)
        // Even though confirmation is still needed, the stored contact already moves to the new
        // keys.
        assertEquals(KeyRotationResult.RequiresUserConfirmation(stmt.newKeyId), KeyRotationManager.applyRotation(crypto, unverified, stmt, now))
        val rotated = unverified.getByEd25519Pk(stmt.newEd25519Pk)!!
        assertEquals(ContactTrustState.KEY_CHANGED, rotated.trustState)
        assertEquals(newX, rotated.x25519Pk)
        assertEquals(oldKeyId, rotated.previousKeyId)
        assertEquals(null, rotated.verifiedAtMs)

        val verified = storeWith(ContactTrustState.VERIFIED)
        assertEquals(KeyRotationResult.AutoAcceptedVerified(stmt.newKeyId), KeyRotationManager.applyRotation(crypto, verified, stmt, now))
        // For a verified contact, the verification time is refreshed to the rotation time.
        assertEquals(now, verified.getByEd25519Pk(stmt.newEd25519Pk)!!.verifiedAtMs)
    }

    @Test
    fun forgedExpiredBlockedOrUnknownRotationsAreRejected(): Unit = runBlocking {
        val stmt = statement()
        val store = storeWith(ContactTrustState.UNVERIFIED)
        // Replacing the new X25519 key after signing leaves the signature not matching the
        // statement's content.
        val forged = stmt.copy(newX25519Pk = Bytes.copyOf(crypto.x25519GenerateKeyPair().publicKey))
        listOf(
            KeyRotationManager.applyRotation(crypto, store, forged, now),
            KeyRotationManager.applyRotation(crypto, store, stmt, now + 86_400_001L),
            KeyRotationManager.applyRotation(crypto, storeWith(ContactTrustState.BLOCKED), stmt, now),
            KeyRotationManager.applyRotation(crypto, InMemoryContactStore(), stmt, now),
        ).forEach { assertTrue(it.toString(), it is KeyRotationResult.Rejected) }
        // `store` was used only by the forged and expired calls, and neither added a contact under
        // the new key.
        assertEquals(null, store.getByEd25519Pk(stmt.newEd25519Pk))
    }
}
