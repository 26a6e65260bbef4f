/*
 * Keeps one primary Ed25519/X25519 identity, the X25519 secrets of retired identities and a
 * database key in process memory, with each suspend operation serialized by one coroutine mutex.
 * createIdentityLocked builds an identity and installs it as primary, so it runs only under the
 * lock or during construction. Rotation moves the current X25519 secret into the retired map so
 * older key ids can still decrypt, and destroyAllKeys zeroizes and drops all of it.
 */
package com.welvator.core.store

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.DecryptionKeyDescriptor
import com.welvator.core.crypto.KeyStore
import com.welvator.core.crypto.ProtocolCrypto
import com.welvator.core.crypto.PublicIdentity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** In-memory [KeyStore]. Keys do not survive process death. */
class InMemoryKeyStore(
    private val crypto: CryptoBackend,
    private val initialEd25519Seed: ByteArray? = null,
    private val initialX25519Sk: ByteArray? = null,
) : KeyStore {
    /**
     * Owns its secret arrays; they are zeroized in place on rotation or destruction.
     */
    private class StoredSecretIdentity(
        val publicIdentity: PublicIdentity,
        val ed25519Seed: ByteArray,
        val x25519Sk: ByteArray,
    )

    private val mutex = Mutex()
    private var primary: StoredSecretIdentity? = null
    /**
     * Insertion order makes listDecryptionKeys report retired keys oldest first; each stored
     * secret is a private copy.
     */
    private val retiredX25519 = LinkedHashMap<Bytes, Pair<Bytes, ByteArray>>() // kid -> pub, sk
    private var dbKey: ByteArray? = null

    /**
     * Runs without the mutex because no other coroutine can reach the object yet; an identity is
     * created eagerly only when both overrides are given.
     */
    init {
        if (initialEd25519Seed != null && initialX25519Sk != null) {
            createIdentityLocked(initialEd25519Seed, initialX25519Sk)
        }
    }

    override suspend fun getOrCreateIdentity(): PublicIdentity =
        mutex.withLock { primary?.publicIdentity ?: createIdentityLocked(null, null).publicIdentity }

    override suspend fun hasIdentity(): Boolean = mutex.withLock { primary != null }

    override suspend fun listDecryptionKeys(): List<DecryptionKeyDescriptor> = mutex.withLock {
        val out = mutableListOf<DecryptionKeyDescriptor>()
        // The primary key is always listed first and flagged true; retired keys follow, flagged
        // false.
        primary?.let { out += DecryptionKeyDescriptor(it.publicIdentity.keyId, it.publicIdentity.x25519PublicKey, true) }
        retiredX25519.forEach { (kid, pair) -> out += DecryptionKeyDescriptor(kid, pair.first, false) }
        out
    }

    override suspend fun signCanonicalBytes(canonicalBytes: Bytes): Bytes = mutex.withLock {
        val p = primary ?: createIdentityLocked(null, null)
        Bytes.copyOf(crypto.ed25519SignDetached(canonicalBytes.toByteArray(), p.ed25519Seed))
    }

    override suspend fun computeX25519SharedSecret(keyId: Bytes, ephemeralPublicKey: Bytes): ByteArray? = mutex.withLock {
        // The primary is checked before retired keys; an unknown key id yields null rather than an
        // error.
        val sk = when {
            primary?.publicIdentity?.keyId == keyId -> primary?.x25519Sk
            retiredX25519.containsKey(keyId) -> retiredX25519[keyId]?.second
            else -> null
        }
        sk?.let { crypto.x25519ScalarMult(it, ephemeralPublicKey.toByteArray()) }
    }

    /**
     * The first call draws 32 random bytes; callers always get a copy, so zeroizing it leaves the
     * stored key intact.
     */
    override suspend fun getOrCreateDatabaseKey(): ByteArray = mutex.withLock {
        val existing = dbKey
        if (existing != null) {
            existing.copyOf()
        } else {
            val created = crypto.randomBytes(32)
            dbKey = created
            created.copyOf()
        }
    }

    suspend fun rotateIdentity(): Pair<PublicIdentity, PublicIdentity> = mutex.withLock {
        // With no identity yet, one is built from the constructor material just so it can be
        // retired.
        val old = primary ?: createIdentityLocked(initialEd25519Seed, initialX25519Sk)
        // The copy must be taken before zeroizing, or the retired secret would be wiped too.
        retiredX25519[old.publicIdentity.keyId] = old.publicIdentity.x25519PublicKey to old.x25519Sk.copyOf()
        crypto.zeroize(old.ed25519Seed)
        crypto.zeroize(old.x25519Sk)
        val created = createIdentityLocked(null, null)
        old.publicIdentity to created.publicIdentity
    }

    override suspend fun destroyAllKeys() {
        mutex.withLock {
            primary?.let {
                crypto.zeroize(it.ed25519Seed)
                crypto.zeroize(it.x25519Sk)
            }
            primary = null
            retiredX25519.values.forEach { crypto.zeroize(it.second) }
            retiredX25519.clear()
            dbKey?.let { crypto.zeroize(it) }
            dbKey = null
        }
    }

    private fun createIdentityLocked(edSeedOverride: ByteArray?, xSkOverride: ByteArray?): StoredSecretIdentity {
        // Overrides are copied so that later zeroizing never touches the caller's arrays.
        val edSeed = edSeedOverride?.copyOf() ?: crypto.ed25519GenerateKeyPair().privateKey
        val edPk = crypto.ed25519PublicFromSeed(edSeed)
        val xSk = xSkOverride?.copyOf() ?: crypto.x25519GenerateKeyPair().privateKey
        val xPk = crypto.x25519PublicFromPrivate(xSk)
        val kid = ProtocolCrypto.deriveKeyId(crypto, edPk, xPk)
        val id = StoredSecretIdentity(
            publicIdentity = PublicIdentity(Bytes.copyOf(edPk), Bytes.copyOf(xPk), kid),
            ed25519Seed = edSeed,
            x25519Sk = xSk,
        )
        primary = id
        return id
    }
}
