/*
 * Adapts Room DAOs to the ContactStore interface by turning byte keys into lowercase hex strings
 * for lookups and mapping entity rows to StoredContact models. markVerified, markKeyChanged,
 * acceptRequest and setBlocked each read the row by Ed25519 key inside a transaction, copy it with
 * changed fields and write it back. If the row is missing, they do nothing. acceptRequest also
 * clears that peer's pending request messages in the same transaction.
 */
package com.welvator.app.data.store

import androidx.room.withTransaction
import com.welvator.app.data.db.ContactDao
import com.welvator.app.data.db.MessageDao
import com.welvator.app.data.db.WelvaTorDatabase
import com.welvator.core.store.Bytes
import com.welvator.core.store.ContactStore
import com.welvator.core.store.ContactTrustState
import com.welvator.core.store.StoredContact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Room-backed [ContactStore].
 *
 * Read paths:
 * - [observeContacts] / [observeRequests] stream the contacts list and the
 *   requests inbox.
 * - [getByEd25519Pk] / [getByKeyId] look up a single contact.
 *
 * Read-modify-write updates run inside a database transaction.
 */
class RoomContactStore(
    private val db: WelvaTorDatabase,
) : ContactStore {

    /**
     * Both DAOs come from the same database, so acceptRequest can change contacts and messages in
     * one transaction.
     */
    private val dao: ContactDao = db.contactDao()
    private val messageDao: MessageDao = db.messageDao()

    override fun observeContacts(): Flow<List<StoredContact>> =
        dao.observeContacts().map { rows -> rows.map { it.toModel() } }

    override fun observeRequests(): Flow<List<StoredContact>> =
        dao.observeRequests().map { rows -> rows.map { it.toModel() } }

    /**
     * The key is converted with toHexLower, the same form markKeyChanged writes into the key hex
     * fields.
     */
    override suspend fun getByEd25519Pk(ed25519Pk: Bytes): StoredContact? =
        dao.getByEd25519(ed25519Pk.toHexLower())?.toModel()

    override suspend fun getByKeyId(keyId: Bytes): StoredContact? =
        dao.getByKeyId(keyId.toHexLower())?.toModel()

    /**
     * Replaces the whole row from the given model, while the methods below change only selected
     * fields of an existing row.
     */
    override suspend fun upsertContact(contact: StoredContact) {
        dao.upsert(contact.toEntity())
    }

    override suspend fun markVerified(ed25519Pk: Bytes, verifiedAtMs: Long) {
        db.withTransaction {
            // When no contact has this key, return@withTransaction leaves the block without
            // writing anything.
            val existing = dao.getByEd25519(ed25519Pk.toHexLower()) ?: return@withTransaction
            dao.upsert(
                existing.copy(
                    trustState = "VERIFIED",
                    verifiedAtMs = verifiedAtMs,
                ),
            )
        }
    }

    override suspend fun markKeyChanged(
        ed25519Pk: Bytes,
        newX25519Pk: Bytes,
        newKeyId: Bytes,
    ) {
        db.withTransaction {
            // Running the read and the upsert in one transaction keeps another write from landing
            // between them and being overwritten by the copy.
            val existing = dao.getByEd25519(ed25519Pk.toHexLower()) ?: return@withTransaction
            dao.upsert(
                existing.copy(
                    x25519Hex = newX25519Pk.toHexLower(),
                    keyIdHex = newKeyId.toHexLower(),
                    trustState = "KEY_CHANGED",
                    verifiedAtMs = null,
                    previousKeyIdHex = existing.keyIdHex,
                ),
            )
        }
    }

    override suspend fun acceptRequest(ed25519Pk: Bytes, displayName: String) {
        // Accepting a request applies the chosen name, makes the peer an
        // unverified contact and clears its pending request messages.
        db.withTransaction {
            val hex = ed25519Pk.toHexLower()
            val existing = dao.getByEd25519(hex) ?: return@withTransaction
            dao.upsert(
                existing.copy(
                    displayName = displayName,
                    trustState = "UNVERIFIED",
                ),
            )
            // Runs inside the transaction, so the contact update and the message clearing commit
            // or roll back together.
            messageDao.clearRequestsForPeer(hex)
        }
    }

    override suspend fun setBlocked(ed25519Pk: Bytes, blocked: Boolean) {
        db.withTransaction {
            val existing = dao.getByEd25519(ed25519Pk.toHexLower()) ?: return@withTransaction
            // Unblocking always sets UNVERIFIED, so a contact that was VERIFIED before being
            // blocked comes back as UNVERIFIED.
            val next = if (blocked) ContactTrustState.BLOCKED else ContactTrustState.UNVERIFIED
            dao.upsert(
                existing.copy(
                    trustState = next.name,
                ),
            )
        }
    }
}
