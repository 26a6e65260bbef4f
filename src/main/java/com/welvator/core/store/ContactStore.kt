package com.welvator.core.store

import kotlinx.coroutines.flow.Flow

/**
 * Durable contacts, keyed by the contact's Ed25519 public key.
 */
interface ContactStore {
    fun observeContacts(): Flow<List<StoredContact>>
    fun observeRequests(): Flow<List<StoredContact>>

    /**
     * A null result means no stored contact matches. The Ed25519 key is the store's key; key id is
     * a second way to find the same contacts.
     */
    suspend fun getByEd25519Pk(ed25519Pk: Bytes): StoredContact?
    suspend fun getByKeyId(keyId: Bytes): StoredContact?

    suspend fun upsertContact(contact: StoredContact)

    /**
     * Accepts a pending contact request.
     */
    suspend fun acceptRequest(ed25519Pk: Bytes, displayName: String)

    /** Marks a contact verified, recording when verification happened in [verifiedAtMs]. */
    suspend fun markVerified(ed25519Pk: Bytes, verifiedAtMs: Long)

    /**
     * Marks a contact's key as changed and records its new X25519 key and key id.
     */
    suspend fun markKeyChanged(ed25519Pk: Bytes, newX25519Pk: Bytes, newKeyId: Bytes)

    suspend fun setBlocked(ed25519Pk: Bytes, blocked: Boolean)
}
