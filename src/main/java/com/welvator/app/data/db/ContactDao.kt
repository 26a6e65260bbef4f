/*
 * Declares contact storage: flows of contacts and requests, lookups by key ID or Ed25519 hex, and
 * upsert.
 */
package com.welvator.app.data.db

import kotlinx.coroutines.flow.Flow

interface ContactDao {
  fun observeContacts(): Flow<List<ContactEntity>>

  fun observeRequests(): Flow<List<ContactEntity>>

  suspend fun getByKeyId(keyIdHex: String): ContactEntity?

  suspend fun getByEd25519(ed25519Hex: String): ContactEntity?

  suspend fun upsert(entity: ContactEntity)
}
