package com.welvator.app.data.keystore

import android.content.Context

import com.welvator.core.crypto.CryptoBackend
import com.welvator.core.crypto.DecryptionKeyDescriptor
import com.welvator.core.crypto.KeyStore
import com.welvator.core.crypto.ProtocolCrypto
import com.welvator.core.crypto.PublicIdentity
import com.welvator.core.rotation.KeyRotationManager
import com.welvator.core.rotation.KeyRotationStatement
import com.welvator.core.store.Bytes

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [KeyStore] implementation that keeps long-term key material in [keysDir].
 *
 * Everything written to disk is wrapped by [wrappingCipher] (by default a hardware-backed
 * Android Keystore master key). Raw seeds are never written unwrapped. Once loaded, seeds
 * live in heap `ByteArray`s until rotation or [destroyAllKeys].
 *
 * **Retired decryption keys:** after [rotateIdentity] / [rotateIdentityAndSignStatement],
 * the previous X25519 private key is kept (public `keyId` + 32-byte private scalar) so
 * in-flight sealed frames keyed to the old identity can still be `open()`'d. At most
 * [MAX_RETIRED_DECRYPTION_KEYS] retired entries are retained (oldest evicted first).
 */
class AndroidKeyStoreManager(
    private val keysDir: File,
    private val crypto: CryptoBackend,
    private val wrappingCipher: KeyWrappingCipher = HardwareAndroidKeyStoreCipher(),
) : KeyStore {

    private val mutex = Mutex()

    private val dbKeyFile = File(keysDir, "db_key.wrap")
    private val identityFile = File(keysDir, "identity_keys.wrap")

    private var cachedIdentity: CachedIdentity? = null

    private class CachedIdentity(
        val publicIdentity: PublicIdentity,
        val ed25519Seed: ByteArray,
        val x25519Sk: ByteArray,
        /**
         * Retired X25519 decryption keys, keyed by their `keyId`. Insertion-ordered
         * (LinkedHashMap) so eviction drops the oldest rotation first.
         */
        val retiredX25519: Map<Bytes, Pair<Bytes, ByteArray>> = emptyMap(),
    )

    // ── KeyStore interface ────────────────────────────────────────────────────

    override suspend fun getOrCreateIdentity(): PublicIdentity = mutex.withLock {
        // The first call with no stored identity generates one and persists it.
        loadOrCreateIdentityLocked().publicIdentity
    }

    override suspend fun hasIdentity(): Boolean = mutex.withLock {
        // This checks presence only and never loads or creates an identity.
        wrappingCipher.hasMasterKey() && identityFile.exists()
    }

    override suspend fun listDecryptionKeys(): List<DecryptionKeyDescriptor> = mutex.withLock {
        val identity = loadOrCreateIdentityLocked()
        buildList {
            add(
                DecryptionKeyDescriptor(
                    keyId = identity.publicIdentity.keyId,
                    x25519PublicKey = identity.publicIdentity.x25519PublicKey,
                    isPrimary = true,
                ),
            )
            // Retired keys are listed in insertion order, oldest rotation first.
            identity.retiredX25519.forEach { (keyId, value) ->
                add(
                    DecryptionKeyDescriptor(
                        keyId = keyId,
                        x25519PublicKey = value.first,
                        isPrimary = false,
                    ),
                )
            }
        }
    }

    override suspend fun signCanonicalBytes(canonicalBytes: Bytes): Bytes = mutex.withLock {
        val identity = loadOrCreateIdentityLocked()
        Bytes.copyOf(
            crypto.ed25519SignDetached(canonicalBytes.toByteArray(), identity.ed25519Seed),
        )
    }

    override suspend fun computeX25519SharedSecret(
        keyId: Bytes,
        ephemeralPublicKey: Bytes,
    ): ByteArray? = mutex.withLock {
        val identity = loadOrCreateIdentityLocked()
        val sk = when {
            // The current key is matched first. An unknown keyId yields null rather than an
            // exception.
            identity.publicIdentity.keyId == keyId -> identity.x25519Sk
            else -> identity.retiredX25519[keyId]?.second
        }
        sk?.let { crypto.x25519ScalarMult(it, ephemeralPublicKey.toByteArray()) }
    }

    override suspend fun getOrCreateDatabaseKey(): ByteArray = mutex.withLock {
        // As with the identity, a missing master key causes a fresh random key to be generated and
        // written over any existing dbKeyFile.
        if (dbKeyFile.exists() && wrappingCipher.hasMasterKey()) {
            wrappingCipher.unwrap(dbKeyFile.readBytes(), AAD_DB_KEY)
        } else {
            val raw = crypto.randomBytes(32)
            try {
                writeAtomically(dbKeyFile, wrappingCipher.wrap(raw, AAD_DB_KEY))
                // A copy is returned because raw is zeroized in the finally block on both success
                // and failure.
                raw.copyOf()
            } finally {
                crypto.zeroize(raw)
            }
        }
    }

    // ── Rotation ──────────────────────────────────────────────────────────────

    /**
     * Rotates the Ed25519 and X25519 long-term identity keys. The previous X25519 decryption
     * key is **retained** as a retired decryption key so in-flight sealed frames can still
     * be `open()`'d.
     *
     * @return Pair(oldIdentity, newIdentity)
     */
    suspend fun rotateIdentity(): Pair<PublicIdentity, PublicIdentity> = mutex.withLock {
        // The time arguments are ignored when no statement is signed.
        val (old, new, _) = rotateIdentityLocked(signStatement = false, issuedAtMs = 0L, expiresAtMs = 0L)
        old to new
    }

    /**
     * Like [rotateIdentity], and also signs a [KeyRotationStatement] with the **old** Ed25519
     * key so the new Ed25519 key can be **promoted** in peer contacts.
     *
     * @return Pair(newIdentity, statement)
     */
    suspend fun rotateIdentityAndSignStatement(
        issuedAtMs: Long,
        expiresAtMs: Long,
    ): Pair<PublicIdentity, KeyRotationStatement> = mutex.withLock {
        val (_, new, stmt) = rotateIdentityLocked(
            signStatement = true,
            issuedAtMs = issuedAtMs,
            expiresAtMs = expiresAtMs,
        )
        // This always holds, because signStatement is true.
        requireNotNull(stmt)
        return@withLock new to stmt
    }

    private fun rotateIdentityLocked(
        signStatement: Boolean,
        issuedAtMs: Long,
        expiresAtMs: Long,
    ): Triple<PublicIdentity, PublicIdentity, KeyRotationStatement?> {
        val old = loadOrCreateIdentityLocked()

        val newEdSeed = crypto.ed25519GenerateKeyPair().privateKey
        val newEdPk = crypto.ed25519PublicFromSeed(newEdSeed)
        val newXSk = crypto.x25519GenerateKeyPair().privateKey
        val newXPk = crypto.x25519PublicFromPrivate(newXSk)
        val newKeyId = ProtocolCrypto.deriveKeyId(crypto, newEdPk, newXPk)

        val newPublicIdentity = PublicIdentity(
            ed25519PublicKey = Bytes.copyOf(newEdPk),
            x25519PublicKey = Bytes.copyOf(newXPk),
            keyId = newKeyId,
        )

        val statement = if (signStatement) {
            // Signed with the old Ed25519 seed, which is still live here and is zeroized only
            // after persistence.
            KeyRotationManager.createSignedStatement(
                crypto,
                old.ed25519Seed,
                old.publicIdentity.keyId,
                newEdSeed,
                Bytes.copyOf(newXPk),
                issuedAtMs,
                expiresAtMs,
            )
        } else {
            null
        }

        // Retire the old X25519 sk so inbound traffic on the prior identity still opens.
        val retired = LinkedHashMap(old.retiredX25519)
        retired[old.publicIdentity.keyId] =
            old.publicIdentity.x25519PublicKey to old.x25519Sk.copyOf()
        // After the fifth rotation the first retired key is dropped, keeping at most 4. Its
        // private scalar is zeroized before it is released.
        while (retired.size > MAX_RETIRED_DECRYPTION_KEYS) {
            val oldestKey = retired.keys.first()
            val evicted = retired.remove(oldestKey)
            if (evicted != null) {
                crypto.zeroize(evicted.second)
            }
        }

        val newIdentity = CachedIdentity(
            publicIdentity = newPublicIdentity,
            ed25519Seed = newEdSeed,
            x25519Sk = newXSk,
            retiredX25519 = retired,
        )
        // The new identity is persisted before the old seeds are zeroized and before the cache is
        // swapped. If wrapping or writing throws, the old cached identity stays intact and usable.
        persistIdentityLocked(newIdentity)

        crypto.zeroize(old.ed25519Seed)
        crypto.zeroize(old.x25519Sk)

        // The cache is replaced last, so the swap happens only after everything above succeeded.
        cachedIdentity = newIdentity
        return Triple(old.publicIdentity, newPublicIdentity, statement)
    }

    private fun persistIdentityLocked(identity: CachedIdentity) {
        val payload = encodeIdentityPayload(identity)
        try {
            writeAtomically(identityFile, wrappingCipher.wrap(payload, AAD_IDENTITY))
        } finally {
            // The plaintext payload is zeroized even when wrap or the write throws.
            crypto.zeroize(payload)
        }
    }

    override suspend fun destroyAllKeys(): Unit = mutex.withLock {
        // The master key is deleted first, so wrapped files that survive a failed delete can no
        // longer be unwrapped.
        wrappingCipher.deleteMasterKey()
        cachedIdentity?.let {
            crypto.zeroize(it.ed25519Seed)
            crypto.zeroize(it.x25519Sk)
            it.retiredX25519.values.forEach { v -> crypto.zeroize(v.second) }
        }
        cachedIdentity = null
        dbKeyFile.delete()
        identityFile.delete()
        // This also removes any leftover .tmp files. listFiles returns null if keysDir is missing
        // or not a directory.
        keysDir.listFiles()?.forEach { it.delete() }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun loadOrCreateIdentityLocked(): CachedIdentity {
        // The caller must hold mutex. The cached arrays are the live secrets that rotation and
        // destroyAllKeys zeroize in place.
        cachedIdentity?.let { return it }

        // If the file exists but the master key does not, a new identity is created and overwrites
        // the file.
        val loaded = if (identityFile.exists() && wrappingCipher.hasMasterKey()) {
            val blob = wrappingCipher.unwrap(identityFile.readBytes(), AAD_IDENTITY)
            try {
                decodeIdentityPayload(blob)
            } finally {
                // The decoded arrays are fresh copies filled by buf.get, so zeroizing the blob
                // leaves them untouched.
                crypto.zeroize(blob)
            }
        } else {
            createAndPersistIdentity()
        }

        cachedIdentity = loaded
        return loaded
    }

    private fun createAndPersistIdentity(): CachedIdentity {
        val edSeed = crypto.ed25519GenerateKeyPair().privateKey
        val edPk = crypto.ed25519PublicFromSeed(edSeed)
        val xSk = crypto.x25519GenerateKeyPair().privateKey
        val xPk = crypto.x25519PublicFromPrivate(xSk)
        val keyId = ProtocolCrypto.deriveKeyId(crypto, edPk, xPk)

        val identity = CachedIdentity(
            publicIdentity = PublicIdentity(Bytes.copyOf(edPk), Bytes.copyOf(xPk), keyId),
            ed25519Seed = edSeed,
            x25519Sk = xSk,
        )
        persistIdentityLocked(identity)
        return identity
    }

    /**
     * Versioned private-key blob (before hardware wrap):
     * 1 B version, 32 B ed seed, 32 B x sk, 2 B retired count (uint16 BE),
     * then retired × (8 B keyId + 32 B x pub + 32 B x sk).
     */
    private fun encodeIdentityPayload(id: CachedIdentity): ByteArray {
        val n = id.retiredX25519.size
        // Layout size is 1 version byte, 64 seed bytes, 2 count bytes, then 72 bytes per retired
        // key. For example, 4 retired keys give 67 + 288 = 355 bytes.
        val cap = 1 + 64 + 2 + n * (8 + 32 + 32)
        val buf = ByteBuffer.allocate(cap).order(ByteOrder.BIG_ENDIAN)
        buf.put(IDENTITY_BLOB_VERSION)
        buf.put(id.ed25519Seed)
        buf.put(id.x25519Sk)
        // The count fits in a uint16 because rotation keeps it at or below
        // MAX_RETIRED_DECRYPTION_KEYS.
        buf.putShort(n.toShort())
        for ((kid, v) in id.retiredX25519) {
            buf.put(kid.toByteArray())
            buf.put(v.first.toByteArray())
            buf.put(v.second)
        }
        return buf.array()
    }

    private fun decodeIdentityPayload(plain: ByteArray): CachedIdentity {
        val buf = ByteBuffer.wrap(plain).order(ByteOrder.BIG_ENDIAN)
        val version = buf.get().toInt()
        // Any other version byte throws IllegalArgumentException and loading fails.
        require(version == IDENTITY_BLOB_VERSION.toInt()) { "Unsupported identity blob version: $version" }

        val ed = ByteArray(32)
        buf.get(ed)
        val x = ByteArray(32)
        buf.get(x)

        // The mask reads the count as unsigned (0..65535), so a high bit never yields a negative
        // repeat count.
        val retiredCount = buf.short.toInt() and 0xFFFF
        val retired = LinkedHashMap<Bytes, Pair<Bytes, ByteArray>>()
        repeat(retiredCount) {
            val kid = ByteArray(8)
            buf.get(kid)
            val pk = ByteArray(32)
            buf.get(pk)
            val sk = ByteArray(32)
            buf.get(sk)
            retired[Bytes.copyOf(kid)] = Bytes.copyOf(pk) to sk
        }

        // Public keys and keyId are stored nowhere in the blob. They are rederived from the
        // private keys on every load.
        val edPk = crypto.ed25519PublicFromSeed(ed)
        val xPk = crypto.x25519PublicFromPrivate(x)
        val keyId = ProtocolCrypto.deriveKeyId(crypto, edPk, xPk)

        return CachedIdentity(
            publicIdentity = PublicIdentity(
                ed25519PublicKey = Bytes.copyOf(edPk),
                x25519PublicKey = Bytes.copyOf(xPk),
                keyId = keyId,
            ),
            ed25519Seed = ed,
            x25519Sk = x,
            retiredX25519 = retired,
        )
    }

    /**
     * Write via temporary file + rename; if the rename fails, fall back to a direct write.
     */
    private fun writeAtomically(target: File, bytes: ByteArray) {
        target.parentFile?.mkdirs()
        // The fixed temporary name is shared per target, so writes rely on being called under
        // mutex.
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeBytes(bytes)
        // If the rename fails, the bytes are written directly into target, and the temporary file
        // is removed.
        if (!tmp.renameTo(target)) {
            // Rename failed — fall back to direct write.
            target.writeBytes(bytes)
            tmp.delete()
        }
    }

    companion object {
        // Distinct AADs: a wrapped DB key must not be substitutable as a wrapped identity blob.
        private val AAD_DB_KEY = "welvator.wrap.dbkey.v1".toByteArray(Charsets.US_ASCII)
        private val AAD_IDENTITY = "welvator.wrap.identity.v1".toByteArray(Charsets.US_ASCII)

        private const val IDENTITY_BLOB_VERSION = 1.toByte()

        /** Maximum retired decryption keys kept beside the current identity. */
        const val MAX_RETIRED_DECRYPTION_KEYS = 4

        /** Production layout: `Context.getNoBackupFilesDir()/keys`. */
        fun defaultKeysDir(context: Context): File = File(context.noBackupFilesDir, "keys")
    }
}
