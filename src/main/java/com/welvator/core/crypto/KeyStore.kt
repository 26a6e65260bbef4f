/*
 * Declares suspending key operations: a database key, an identity, signing, listing decryption
 * keys, X25519 agreement by key id, and destroying all keys.
 */
package com.welvator.core.crypto

import com.welvator.core.store.Bytes

interface KeyStore {
    suspend fun getOrCreateDatabaseKey(): ByteArray
    suspend fun getOrCreateIdentity(): PublicIdentity
    suspend fun hasIdentity(): Boolean
    suspend fun signCanonicalBytes(canonicalBytes: Bytes): Bytes

    suspend fun listDecryptionKeys(): List<DecryptionKeyDescriptor>
    /**
     * The result is nullable, so callers must handle a missing shared secret.
     */
    suspend fun computeX25519SharedSecret(keyId: Bytes, ephemeralPublicKey: Bytes): ByteArray?

    suspend fun destroyAllKeys()
}
