/*
 * Keeps contacts in a map keyed by Ed25519 public key and publishes a full snapshot list to a
 * state flow after each change. Contacts and pending requests are two filtered views of that one
 * snapshot. Every read and write takes the one mutex, and each mutator publishes while still
 * holding it, so the snapshot matches the map. Accepting a request also clears that peer's request
 * messages in the optional message store, once the lock is released.
 */
package com.welvator.core.store

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory [ContactStore] implementation.
 *
 * Backed by a [LinkedHashMap] protected by a [Mutex], with a
 * [MutableStateFlow] for reactive observation.
 */
class InMemoryContactStore(
    private val messageStore: InMemoryMessageStore? = null,
) : ContactStore {

    private val mutex = Mutex()
    /**
     * Insertion order is kept, so snapshots list contacts in first-insert order, and re-upserting
     * an existing key leaves its position unchanged.
     */
    private val contacts = LinkedHashMap<Bytes, StoredContact>()
    /**
     * Starts empty, so collectors get an empty list before any write.
     */
    private val allFlow = MutableStateFlow<List<StoredContact>>(emptyList())

    suspend fun clearAll() = mutex.withLock {
        contacts.clear()
        allFlow.value = emptyList()
    }

    /**
     * Only UNKNOWN_REQUEST entries are excluded, so BLOCKED and KEY_CHANGED contacts still appear
     * here.
     */
    override fun observeContacts(): Flow<List<StoredContact>> =
        allFlow.map { list -> list.filter { it.trustState != ContactTrustState.UNKNOWN_REQUEST } }

    override fun observeRequests(): Flow<List<StoredContact>> =
        allFlow.map { list -> list.filter { it.trustState == ContactTrustState.UNKNOWN_REQUEST } }

    override suspend fun getByEd25519Pk(ed25519Pk: Bytes): StoredContact? =
        mutex.withLock { contacts[ed25519Pk] }

    /**
     * This is a linear scan; if several contacts share a keyId, the first in insertion order wins.
     */
    override suspend fun getByKeyId(keyId: Bytes): StoredContact? =
        mutex.withLock { contacts.values.firstOrNull { it.keyId == keyId } }

    override suspend fun upsertContact(contact: StoredContact) =
        mutex.withLock {
            contacts[contact.ed25519Pk] = contact
            emitLocked()
        }

    override suspend fun markVerified(ed25519Pk: Bytes, verifiedAtMs: Long) =
        mutex.withLock {
            // An unknown key is a silent no-op and nothing is emitted.
            val existing = contacts[ed25519Pk] ?: return@withLock
            contacts[ed25519Pk] = existing.copy(
                trustState = ContactTrustState.VERIFIED,
                verifiedAtMs = verifiedAtMs,
            )
            emitLocked()
        }

    override suspend fun markKeyChanged(ed25519Pk: Bytes, newX25519Pk: Bytes, newKeyId: Bytes) {
        mutex.withLock {
            val existing = contacts[ed25519Pk] ?: return@withLock
            // The old keyId moves to previousKeyId and verifiedAtMs is cleared, so the contact
            // must be verified again.
            contacts[ed25519Pk] = existing.copy(
                x25519Pk = newX25519Pk,
                keyId = newKeyId,
                trustState = ContactTrustState.KEY_CHANGED,
                verifiedAtMs = null,
                previousKeyId = existing.keyId,
            )
            emitLocked()
        }
    }

    override suspend fun acceptRequest(ed25519Pk: Bytes, displayName: String) {
        mutex.withLock {
            val existing = contacts[ed25519Pk] ?: return@withLock
            contacts[ed25519Pk] = existing.copy(
                displayName = displayName,
                trustState = ContactTrustState.UNVERIFIED,
            )
            emitLocked()
        }
        // This runs outside the mutex, and it runs even when the contact was absent, because
        // return@withLock leaves only the lambda.
        messageStore?.clearRequestsForPeer(ed25519Pk)
    }

    override suspend fun setBlocked(ed25519Pk: Bytes, blocked: Boolean) =
        mutex.withLock {
            val existing = contacts[ed25519Pk] ?: return@withLock
            // Unblocking always yields UNVERIFIED, so a VERIFIED contact that is blocked and then
            // unblocked ends up UNVERIFIED.
            val nextState = if (blocked) ContactTrustState.BLOCKED else ContactTrustState.UNVERIFIED
            contacts[ed25519Pk] = existing.copy(trustState = nextState)
            emitLocked()
        }

    /**
     * The caller must hold the mutex; toList copies the values, so later map writes don't alter
     * the published list.
     */
    private fun emitLocked() {
        allFlow.value = contacts.values.toList()
    }
}
