/*
 * Implements QueueDao with Room over two tables: outbound_queue, one row per queued message, and
 * queue_fragments, the frames stored under the same entry_key_hex. Writes go through two insert
 * adapters built once in init, or through UPDATE and DELETE statements prepared per call. Each
 * write runs inside performSuspending as a write transaction. Reads run read-only without a
 * transaction and map each row into QueueEntryEntity or QueueFragmentEntity by looking up column
 * indexes by name. Every prepared statement is closed in a finally block, so it is released even
 * when binding or stepping throws; observePendingOwnCount alone returns a Flow that Room re-runs
 * when outbound_queue changes.
 */
package com.welvator.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("NAME_SHADOWING", "LocalVariableName", "FunctionName", "RedundantSuppression", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "LocalVariableName")
public class QueueDao_Impl(
  __db: RoomDatabase,
) : QueueDao {
  /**
   * Database whose connections every method borrows; assigned once in init and never reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Binds a QueueEntryEntity into the twelve-column INSERT OR REPLACE; used only by upsertEntry.
   */
  private val __insertAdapterOfQueueEntryEntity: EntityInsertAdapter<QueueEntryEntity>

  /**
   * Binds one QueueFragmentEntity per row; used only by upsertFragments, which passes a whole
   * list.
   */
  private val __insertAdapterOfQueueFragmentEntity: EntityInsertAdapter<QueueFragmentEntity>
  /**
   * Assigns the database and builds both adapters before any method can run, since every method
   * below reads these fields.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfQueueEntryEntity = object : EntityInsertAdapter<QueueEntryEntity>() {
      // INSERT OR REPLACE makes this an upsert: a row that conflicts with a stored one on the
      // table's primary or unique keys replaces it entirely. So attempt_count, next_retry_at_ms
      // and status are overwritten by whatever the entity holds. The column order here fixes the
      // 1-based placeholder positions that bind uses.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `outbound_queue` (`entry_key_hex`,`msg_id_hex`,`msg_type`,`recipient_x25519_hex`,`is_relayed_third_party`,`source_peer_hint`,`created_at_ms`,`expires_at_ms`,`relay_expiry_sec`,`attempt_count`,`next_retry_at_ms`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: QueueEntryEntity) {
        statement.bindText(1, entity.entryKeyHex)
        statement.bindText(2, entity.msgIdHex)
        // Int fields widen to Long for binding; every reader narrows them back with toInt.
        statement.bindLong(3, entity.msgType.toLong())
        // Nullable columns need an explicit bindNull; the local copy lets the null check and
        // bindText see the same value.
        val _tmpRecipientX25519Hex: String? = entity.recipientX25519Hex
        if (_tmpRecipientX25519Hex == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpRecipientX25519Hex)
        }
        // Booleans are stored as 1 or 0; readers treat any non-zero value as true, and the WHERE
        // clauses below compare against exactly 1 or 0.
        val _tmp: Int = if (entity.isRelayedThirdParty) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmpSourcePeerHint: String? = entity.sourcePeerHint
        if (_tmpSourcePeerHint == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSourcePeerHint)
        }
        statement.bindLong(7, entity.createdAtMs)
        statement.bindLong(8, entity.expiresAtMs)
        statement.bindLong(9, entity.relayExpirySec)
        statement.bindLong(10, entity.attemptCount.toLong())
        statement.bindLong(11, entity.nextRetryAtMs)
        statement.bindText(12, entity.status)
      }
    }
    this.__insertAdapterOfQueueFragmentEntity = object : EntityInsertAdapter<QueueFragmentEntity>() {
      // Same upsert rule for fragments: saving a fragment that conflicts on the table's keys
      // overwrites the stored one instead of adding a second row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `queue_fragments` (`entry_key_hex`,`msg_id_hex`,`frag_index`,`frag_total`,`frame_hex`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: QueueFragmentEntity) {
        statement.bindText(1, entity.entryKeyHex)
        statement.bindText(2, entity.msgIdHex)
        statement.bindLong(3, entity.fragIndex.toLong())
        statement.bindLong(4, entity.fragTotal.toLong())
        statement.bindText(5, entity.frameHex)
      }
    }
  }

  /**
   * The arguments are isReadOnly = false and inTransaction = true, so the insert runs as a write
   * inside a transaction.
   */
  public override suspend fun upsertEntry(entry: QueueEntryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQueueEntryEntity.insert(_connection, entry)
  }

  /**
   * All fragments go in one transaction, so a failure partway through rolls back those already
   * inserted in this call; an empty list inserts nothing.
   */
  public override suspend fun upsertFragments(fragments: List<QueueFragmentEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQueueFragmentEntity.insert(_connection, fragments)
  }

  /**
   * Counts rows flagged is_relayed_third_party = 1. COUNT(*) always yields one row, so an empty
   * table returns 0 through the first branch; the else branch only covers a step that yields
   * nothing.
   */
  public override suspend fun countRelayedEntries(): Int {
    val _sql: String = "SELECT COUNT(*) FROM outbound_queue WHERE is_relayed_third_party = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read as Long and narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the entry_key_hex of the relayed row with the smallest created_at_ms, or null when no
   * relayed row exists. Rows with equal created_at_ms have no defined order, so SQLite decides
   * which of them wins a tie.
   */
  public override suspend fun findOldestRelayKey(): String? {
    val _sql: String = "SELECT entry_key_hex FROM outbound_queue WHERE is_relayed_third_party = 1 ORDER BY created_at_ms ASC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks entries whose retry time has arrived, that are still inside the grace window and in one
   * of the three listed statuses, earliest next_retry_at_ms first, capped at limit rows. Example:
   * expires_at_ms = 1,000,000 and nowWallMs = 1,250,000 qualifies because 1,300,000 >= 1,250,000;
   * at nowWallMs = 1,300,001 the row drops out. Any other status excludes the row regardless of
   * timing, including a status written by updateRetry.
   */
  public override suspend fun listDueEntries(nowWallMs: Long, limit: Int): List<QueueEntryEntity> {
    // Entries remain eligible for 300000 ms past their expiry.
    val _sql: String = "SELECT * FROM outbound_queue WHERE next_retry_at_ms <= ? AND (expires_at_ms + 300000) >= ? AND status IN ('QUEUED', 'SENT', 'SENT_UNCONFIRMED') ORDER BY next_retry_at_ms ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Placeholders are positional, so nowWallMs is bound twice: position 1 for the
      // next_retry_at_ms test and position 2 for the expiry test. Position 3 is LIMIT.
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, nowWallMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, nowWallMs)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        // SELECT * gives no fixed column order, so indexes are looked up by name once per query; a
        // missing column throws before any row is read.
        val _columnIndexOfEntryKeyHex: Int = getColumnIndexOrThrow(_stmt, "entry_key_hex")
        val _columnIndexOfMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "msg_id_hex")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfRecipientX25519Hex: Int = getColumnIndexOrThrow(_stmt, "recipient_x25519_hex")
        val _columnIndexOfIsRelayedThirdParty: Int = getColumnIndexOrThrow(_stmt, "is_relayed_third_party")
        val _columnIndexOfSourcePeerHint: Int = getColumnIndexOrThrow(_stmt, "source_peer_hint")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfExpiresAtMs: Int = getColumnIndexOrThrow(_stmt, "expires_at_ms")
        val _columnIndexOfRelayExpirySec: Int = getColumnIndexOrThrow(_stmt, "relay_expiry_sec")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "next_retry_at_ms")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        // An empty result set returns an empty list, not null.
        val _result: MutableList<QueueEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QueueEntryEntity
          val _tmpEntryKeyHex: String
          _tmpEntryKeyHex = _stmt.getText(_columnIndexOfEntryKeyHex)
          val _tmpMsgIdHex: String
          _tmpMsgIdHex = _stmt.getText(_columnIndexOfMsgIdHex)
          val _tmpMsgType: Int
          _tmpMsgType = _stmt.getLong(_columnIndexOfMsgType).toInt()
          val _tmpRecipientX25519Hex: String?
          if (_stmt.isNull(_columnIndexOfRecipientX25519Hex)) {
            _tmpRecipientX25519Hex = null
          } else {
            _tmpRecipientX25519Hex = _stmt.getText(_columnIndexOfRecipientX25519Hex)
          }
          val _tmpIsRelayedThirdParty: Boolean
          val _tmp: Int
          // A non-zero value maps to true, matching the 1 or 0 the insert adapter writes.
          _tmp = _stmt.getLong(_columnIndexOfIsRelayedThirdParty).toInt()
          _tmpIsRelayedThirdParty = _tmp != 0
          val _tmpSourcePeerHint: String?
          if (_stmt.isNull(_columnIndexOfSourcePeerHint)) {
            _tmpSourcePeerHint = null
          } else {
            _tmpSourcePeerHint = _stmt.getText(_columnIndexOfSourcePeerHint)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpExpiresAtMs: Long
          _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs)
          val _tmpRelayExpirySec: Long
          _tmpRelayExpirySec = _stmt.getLong(_columnIndexOfRelayExpirySec)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextRetryAtMs: Long
          _tmpNextRetryAtMs = _stmt.getLong(_columnIndexOfNextRetryAtMs)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // Values are passed positionally in the same order the insert binds them. Swapping two
          // fields of the same type on either side would silently misassign them.
          _item = QueueEntryEntity(_tmpEntryKeyHex,_tmpMsgIdHex,_tmpMsgType,_tmpRecipientX25519Hex,_tmpIsRelayedThirdParty,_tmpSourcePeerHint,_tmpCreatedAtMs,_tmpExpiresAtMs,_tmpRelayExpirySec,_tmpAttemptCount,_tmpNextRetryAtMs,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same status and grace-window filter as listDueEntries but ignores next_retry_at_ms,
   * and orders by oldest created_at_ms first. Example: a QUEUED, unexpired row whose
   * next_retry_at_ms lies in the future appears here but not in listDueEntries.
   */
  public override suspend fun listPendingEntries(nowWallMs: Long, limit: Int): List<QueueEntryEntity> {
    val _sql: String = "SELECT * FROM outbound_queue WHERE (expires_at_ms + 300000) >= ? AND status IN ('QUEUED', 'SENT', 'SENT_UNCONFIRMED') ORDER BY created_at_ms ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Only two placeholders here: nowWallMs at position 1 and limit at position 2.
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, nowWallMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfEntryKeyHex: Int = getColumnIndexOrThrow(_stmt, "entry_key_hex")
        val _columnIndexOfMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "msg_id_hex")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfRecipientX25519Hex: Int = getColumnIndexOrThrow(_stmt, "recipient_x25519_hex")
        val _columnIndexOfIsRelayedThirdParty: Int = getColumnIndexOrThrow(_stmt, "is_relayed_third_party")
        val _columnIndexOfSourcePeerHint: Int = getColumnIndexOrThrow(_stmt, "source_peer_hint")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfExpiresAtMs: Int = getColumnIndexOrThrow(_stmt, "expires_at_ms")
        val _columnIndexOfRelayExpirySec: Int = getColumnIndexOrThrow(_stmt, "relay_expiry_sec")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "next_retry_at_ms")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<QueueEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QueueEntryEntity
          val _tmpEntryKeyHex: String
          _tmpEntryKeyHex = _stmt.getText(_columnIndexOfEntryKeyHex)
          val _tmpMsgIdHex: String
          _tmpMsgIdHex = _stmt.getText(_columnIndexOfMsgIdHex)
          val _tmpMsgType: Int
          _tmpMsgType = _stmt.getLong(_columnIndexOfMsgType).toInt()
          val _tmpRecipientX25519Hex: String?
          if (_stmt.isNull(_columnIndexOfRecipientX25519Hex)) {
            _tmpRecipientX25519Hex = null
          } else {
            _tmpRecipientX25519Hex = _stmt.getText(_columnIndexOfRecipientX25519Hex)
          }
          val _tmpIsRelayedThirdParty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRelayedThirdParty).toInt()
          _tmpIsRelayedThirdParty = _tmp != 0
          val _tmpSourcePeerHint: String?
          if (_stmt.isNull(_columnIndexOfSourcePeerHint)) {
            _tmpSourcePeerHint = null
          } else {
            _tmpSourcePeerHint = _stmt.getText(_columnIndexOfSourcePeerHint)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpExpiresAtMs: Long
          _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs)
          val _tmpRelayExpirySec: Long
          _tmpRelayExpirySec = _stmt.getLong(_columnIndexOfRelayExpirySec)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextRetryAtMs: Long
          _tmpNextRetryAtMs = _stmt.getLong(_columnIndexOfNextRetryAtMs)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item = QueueEntryEntity(_tmpEntryKeyHex,_tmpMsgIdHex,_tmpMsgType,_tmpRecipientX25519Hex,_tmpIsRelayedThirdParty,_tmpSourcePeerHint,_tmpCreatedAtMs,_tmpExpiresAtMs,_tmpRelayExpirySec,_tmpAttemptCount,_tmpNextRetryAtMs,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one entry's fragments sorted by frag_index ascending, so their frames come back in
   * index order; an unknown key gives an empty list. Nothing here checks that frag_total matches
   * the number of rows returned.
   */
  public override suspend fun getFragments(entryKeyHex: String): List<QueueFragmentEntity> {
    val _sql: String = "SELECT * FROM queue_fragments WHERE entry_key_hex = ? ORDER BY frag_index ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entryKeyHex)
        val _columnIndexOfEntryKeyHex: Int = getColumnIndexOrThrow(_stmt, "entry_key_hex")
        val _columnIndexOfMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "msg_id_hex")
        val _columnIndexOfFragIndex: Int = getColumnIndexOrThrow(_stmt, "frag_index")
        val _columnIndexOfFragTotal: Int = getColumnIndexOrThrow(_stmt, "frag_total")
        val _columnIndexOfFrameHex: Int = getColumnIndexOrThrow(_stmt, "frame_hex")
        val _result: MutableList<QueueFragmentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QueueFragmentEntity
          val _tmpEntryKeyHex: String
          _tmpEntryKeyHex = _stmt.getText(_columnIndexOfEntryKeyHex)
          val _tmpMsgIdHex: String
          _tmpMsgIdHex = _stmt.getText(_columnIndexOfMsgIdHex)
          val _tmpFragIndex: Int
          _tmpFragIndex = _stmt.getLong(_columnIndexOfFragIndex).toInt()
          val _tmpFragTotal: Int
          _tmpFragTotal = _stmt.getLong(_columnIndexOfFragTotal).toInt()
          val _tmpFrameHex: String
          _tmpFrameHex = _stmt.getText(_columnIndexOfFrameHex)
          _item = QueueFragmentEntity(_tmpEntryKeyHex,_tmpMsgIdHex,_tmpFragIndex,_tmpFragTotal,_tmpFrameHex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns keys of non-relayed rows addressed to this recipient, with no status or expiry filter.
   * Rows whose recipient_x25519_hex is NULL never satisfy the equality test.
   */
  public override suspend fun findOwnKeysForRecipient(recipientX25519Hex: String): List<String> {
    val _sql: String =
        "SELECT entry_key_hex FROM outbound_queue WHERE is_relayed_third_party = 0 AND recipient_x25519_hex = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recipientX25519Hex)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every non-relayed key in no guaranteed order, again with no status or expiry filter.
   */
  public override suspend fun findAllOwnKeys(): List<String> {
    val _sql: String = "SELECT entry_key_hex FROM outbound_queue WHERE is_relayed_third_party = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compares the raw expires_at_ms strictly below nowWallMs, with no grace and no status check. So
   * a row expired by less than 300000 ms is returned here while listDueEntries and
   * listPendingEntries can still return it.
   */
  public override suspend fun findExpiredEntries(nowWallMs: Long): List<QueueEntryEntity> {
    val _sql: String = "SELECT * FROM outbound_queue WHERE expires_at_ms < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, nowWallMs)
        val _columnIndexOfEntryKeyHex: Int = getColumnIndexOrThrow(_stmt, "entry_key_hex")
        val _columnIndexOfMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "msg_id_hex")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfRecipientX25519Hex: Int = getColumnIndexOrThrow(_stmt, "recipient_x25519_hex")
        val _columnIndexOfIsRelayedThirdParty: Int = getColumnIndexOrThrow(_stmt, "is_relayed_third_party")
        val _columnIndexOfSourcePeerHint: Int = getColumnIndexOrThrow(_stmt, "source_peer_hint")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfExpiresAtMs: Int = getColumnIndexOrThrow(_stmt, "expires_at_ms")
        val _columnIndexOfRelayExpirySec: Int = getColumnIndexOrThrow(_stmt, "relay_expiry_sec")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "next_retry_at_ms")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<QueueEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QueueEntryEntity
          val _tmpEntryKeyHex: String
          _tmpEntryKeyHex = _stmt.getText(_columnIndexOfEntryKeyHex)
          val _tmpMsgIdHex: String
          _tmpMsgIdHex = _stmt.getText(_columnIndexOfMsgIdHex)
          val _tmpMsgType: Int
          _tmpMsgType = _stmt.getLong(_columnIndexOfMsgType).toInt()
          val _tmpRecipientX25519Hex: String?
          if (_stmt.isNull(_columnIndexOfRecipientX25519Hex)) {
            _tmpRecipientX25519Hex = null
          } else {
            _tmpRecipientX25519Hex = _stmt.getText(_columnIndexOfRecipientX25519Hex)
          }
          val _tmpIsRelayedThirdParty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRelayedThirdParty).toInt()
          _tmpIsRelayedThirdParty = _tmp != 0
          val _tmpSourcePeerHint: String?
          if (_stmt.isNull(_columnIndexOfSourcePeerHint)) {
            _tmpSourcePeerHint = null
          } else {
            _tmpSourcePeerHint = _stmt.getText(_columnIndexOfSourcePeerHint)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpExpiresAtMs: Long
          _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs)
          val _tmpRelayExpirySec: Long
          _tmpRelayExpirySec = _stmt.getLong(_columnIndexOfRelayExpirySec)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextRetryAtMs: Long
          _tmpNextRetryAtMs = _stmt.getLong(_columnIndexOfNextRetryAtMs)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item = QueueEntryEntity(_tmpEntryKeyHex,_tmpMsgIdHex,_tmpMsgType,_tmpRecipientX25519Hex,_tmpIsRelayedThirdParty,_tmpSourcePeerHint,_tmpCreatedAtMs,_tmpExpiresAtMs,_tmpRelayExpirySec,_tmpAttemptCount,_tmpNextRetryAtMs,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * createFlow with inTransaction = false re-runs the count each time outbound_queue is
   * invalidated and emits the new value. It counts non-relayed rows whose msg_type equals 1, in
   * any status and including expired ones.
   */
  public override fun observePendingOwnCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM outbound_queue WHERE is_relayed_third_party = 0 AND msg_type = 1"
    return createFlow(__db, false, arrayOf("outbound_queue")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites attempt_count, next_retry_at_ms and status of the row with this key; an unknown key
   * updates nothing and raises no error. The caller passes the new attempt count, so any increment
   * happens before this call.
   */
  public override suspend fun updateRetry(
    entryKeyHex: String,
    attempts: Int,
    nextRetryAtMs: Long,
    status: String,
  ): Unit {
    val _sql: String = "UPDATE outbound_queue SET attempt_count = ?, next_retry_at_ms = ?, status = ? WHERE entry_key_hex = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SET values bind first at positions 1 to 3, then the WHERE key at position 4.
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, attempts.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, nextRetryAtMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, status)
        _argIndex = 4
        _stmt.bindText(_argIndex, entryKeyHex)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * With no WHERE clause, every row, relayed or not and in any status, gets next_retry_at_ms =
   * nowWallMs. All unexpired rows in a listed status then become due for any listDueEntries call
   * at or after nowWallMs.
   */
  public override suspend fun resetAllRetryTimers(nowWallMs: Long): Unit {
    val _sql: String = "UPDATE outbound_queue SET next_retry_at_ms = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, nowWallMs)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the outbound_queue row; its queue_fragments rows remain until deleteFragments is
   * called with the same key.
   */
  public override suspend fun deleteEntry(entryKeyHex: String): Unit {
    val _sql: String = "DELETE FROM outbound_queue WHERE entry_key_hex = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, entryKeyHex)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every fragment stored under the key; a key with no fragments changes nothing.
   */
  public override suspend fun deleteFragments(entryKeyHex: String): Unit {
    val _sql: String = "DELETE FROM queue_fragments WHERE entry_key_hex = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, entryKeyHex)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every column is bound and read directly as text or
     * integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
