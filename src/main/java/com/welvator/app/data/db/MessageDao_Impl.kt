/*
 * Stores and reads chat messages, delivery markers and partially received fragmented messages in
 * four SQLite tables through Room's statement API. Writes go through one insert adapter per table;
 * each adapter binds entity fields to positional parameters and runs inside a suspending write
 * transaction. Reads prepare a statement, bind arguments, look up column indexes by name, step
 * through rows into entities and always close the statement in a finally block. The three observe
 * methods wrap their queries in flows tied to the messages table, so their lists are rebuilt after
 * any write to that table. Flags are stored as integers 1 or 0, and narrower integer fields are
 * widened to Long for binding and narrowed back with toInt when read.
 */
package com.welvator.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(
  "UNCHECKED_CAST",
  "DEPRECATION",
  "REDUNDANT_PROJECTION"
)
/**
 * Implements MessageDao over a single RoomDatabase. Each method borrows a connection for the
 * length of one call and keeps none, so the only state an instance holds is the database handle
 * and the four insert adapters built once at construction.
 */
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * The source of every connection. All reads and writes reach SQLite through performSuspending or
   * createFlow with this database, so the library controls which thread and which transaction each
   * call uses.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Used only by upsert. The adapter prepares the SQL returned by createQuery on the given
   * connection, calls bind with the entity, and then executes the statement.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity> = object :
      EntityInsertAdapter<MessageEntity>() {
    // OR REPLACE turns every insert into an upsert. When the new row collides on a primary or
    // unique key, SQLite deletes the old row and inserts the new one, so every column is
    // overwritten, including is_read and is_request, and not only the changed fields.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `messages` (`msg_id_hex`,`peer_ed25519_hex`,`direction`,`text`,`reply_to_msg_id_hex`,`created_at_ms`,`expires_at_ms`,`saved_at_ms`,`delivery_status`,`transports_used_csv`,`is_request`,`is_read`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    // Parameter positions 1 to 12 must match the order of the column list in createQuery. If one
    // side is reordered without the other, fields are silently written into the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
      statement.bindText(1, entity.msgIdHex)
      statement.bindText(2, entity.peerEd25519Hex)
      statement.bindText(3, entity.direction)
      statement.bindText(4, entity.text)
      // The reply target is the only nullable field in this entity, so it is the only one that
      // needs a separate bindNull branch. The other fields are bound directly.
      val _tmpReplyToMsgIdHex: String? = entity.replyToMsgIdHex
      if (_tmpReplyToMsgIdHex == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpReplyToMsgIdHex)
      }
      statement.bindLong(6, entity.createdAtMs)
      statement.bindLong(7, entity.expiresAtMs)
      statement.bindLong(8, entity.savedAtMs)
      statement.bindText(9, entity.deliveryStatus)
      statement.bindText(10, entity.transportsUsedCsv)
      // SQLite has no boolean type, so the flag is stored as 1 or 0. The readers below turn any
      // nonzero value back into true.
      val _tmp: Int = if (entity.isRequest) 1 else 0
      statement.bindLong(11, _tmp.toLong())
      val _tmp_1: Int = if (entity.isRead) 1 else 0
      statement.bindLong(12, _tmp_1.toLong())
    }
  }

  /**
   * Used by upsertDeliveredMarker. When a marker collides with a stored row on a key, the stored
   * row is replaced, so upserting it again updates expires_at_ms instead of keeping the old value.
   */
  private val __insertAdapterOfDeliveredMarkerEntity: EntityInsertAdapter<DeliveredMarkerEntity> =
      object : EntityInsertAdapter<DeliveredMarkerEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `delivered_markers` (`msg_id_hex`,`expires_at_ms`) VALUES (?,?)"

    // The parameter order follows the column list: id at position 1 and expiry at position 2.
    protected override fun bind(statement: SQLiteStatement, entity: DeliveredMarkerEntity) {
      statement.bindText(1, entity.msgIdHex)
      statement.bindLong(2, entity.expiresAtMs)
    }
  }

  /**
   * Used by upsertPartialMeta to write one metadata row per fragmented message while it is being
   * reassembled. Fragment payloads are kept separately in partial_fragments.
   */
  private val __insertAdapterOfPartialAssemblyEntity: EntityInsertAdapter<PartialAssemblyEntity> =
      object : EntityInsertAdapter<PartialAssemblyEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `partial_assemblies` (`msg_id_hex`,`version`,`msg_type`,`immutable_flags`,`frag_total`,`total_encrypted_len`,`relay_expiry_sec`,`source_neighbor_key`,`first_seen_wall_ms`,`timeout_at_wall_ms`,`received_bitmap`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PartialAssemblyEntity) {
      statement.bindText(1, entity.msgIdHex)
      // The Int fields are widened with toLong because SQLiteStatement binds integers only as
      // Long. getPartialMeta narrows them back with toInt.
      statement.bindLong(2, entity.version.toLong())
      statement.bindLong(3, entity.msgType.toLong())
      statement.bindLong(4, entity.immutableFlags.toLong())
      statement.bindLong(5, entity.fragTotal.toLong())
      statement.bindLong(6, entity.totalEncryptedLen.toLong())
      // This value is in seconds, unlike the wall-clock millisecond columns around it.
      // findExpiredPartialIds multiplies it by 1000 before comparing it with milliseconds.
      statement.bindLong(7, entity.relayExpirySec)
      statement.bindText(8, entity.sourceNeighborKey)
      statement.bindLong(9, entity.firstSeenWallMs)
      statement.bindLong(10, entity.timeoutAtWallMs)
      // The bitmap is stored as a plain integer. It passes through unchanged, so any bit packing
      // is up to the code that builds the entity.
      statement.bindLong(11, entity.receivedBitmap.toLong())
    }
  }

  /**
   * Used by upsertPartialFragment to store one fragment payload as hex text under its message id
   * and fragment index.
   */
  private val __insertAdapterOfPartialFragmentEntity: EntityInsertAdapter<PartialFragmentEntity> =
      object : EntityInsertAdapter<PartialFragmentEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `partial_fragments` (`msg_id_hex`,`frag_index`,`payload_hex`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PartialFragmentEntity) {
      statement.bindText(1, entity.msgIdHex)
      statement.bindLong(2, entity.fragIndex.toLong())
      statement.bindText(3, entity.payloadHex)
    }
  }

  /**
   * isReadOnly false and inTransaction true: the insert runs on a writer connection inside a
   * transaction, and the caller suspends until the transaction commits or throws.
   */
  public override suspend fun upsert(entity: MessageEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, entity)
  }

  /**
   * Same write path as upsert, for the delivered_markers table.
   */
  public override suspend fun upsertDeliveredMarker(marker: DeliveredMarkerEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDeliveredMarkerEntity.insert(_connection, marker)
  }

  /**
   * Replaces the whole metadata row, so a caller that updates one field, such as the bitmap, must
   * pass every other field again with its current value.
   */
  public override suspend fun upsertPartialMeta(meta: PartialAssemblyEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPartialAssemblyEntity.insert(_connection, meta)
  }

  /**
   * Writes a single fragment row. Reassembly reads the stored fragments back later with
   * getAllPartialFragments.
   */
  public override suspend fun upsertPartialFragment(frag: PartialFragmentEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPartialFragmentEntity.insert(_connection, frag)
  }

  /**
   * Emits the messages exchanged with one peer, in chronological order, leaving out anything still
   * flagged as a request.
   */
  public override fun observeConversation(peerHex: String): Flow<List<MessageEntity>> {
    val _sql: String =
        "SELECT * FROM messages WHERE peer_ed25519_hex = ? AND is_request = 0 ORDER BY created_at_ms ASC"
    // inTransaction is false and only the messages table is watched. The flow runs the query again
    // and emits a new list after any change to messages, such as upsert, markConversationRead or
    // clearRequestsForPeer, including changes that involve other peers.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // A single placeholder means only index 1 is bound.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, peerHex)
        // Column indexes are resolved by name once per query run, before any row is stepped, so
        // the loop reads each row by position. getColumnIndexOrThrow fails the query if a name is
        // missing from the result set.
        val _columnIndexOfMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "msg_id_hex")
        val _columnIndexOfPeerEd25519Hex: Int = getColumnIndexOrThrow(_stmt, "peer_ed25519_hex")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfReplyToMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "reply_to_msg_id_hex")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfExpiresAtMs: Int = getColumnIndexOrThrow(_stmt, "expires_at_ms")
        val _columnIndexOfSavedAtMs: Int = getColumnIndexOrThrow(_stmt, "saved_at_ms")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "delivery_status")
        val _columnIndexOfTransportsUsedCsv: Int = getColumnIndexOrThrow(_stmt, "transports_used_csv")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "is_request")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "is_read")
        // When no rows match, the result is an empty list, never null.
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpMsgIdHex: String
          _tmpMsgIdHex = _stmt.getText(_columnIndexOfMsgIdHex)
          val _tmpPeerEd25519Hex: String
          _tmpPeerEd25519Hex = _stmt.getText(_columnIndexOfPeerEd25519Hex)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpReplyToMsgIdHex: String?
          if (_stmt.isNull(_columnIndexOfReplyToMsgIdHex)) {
            _tmpReplyToMsgIdHex = null
          } else {
            _tmpReplyToMsgIdHex = _stmt.getText(_columnIndexOfReplyToMsgIdHex)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpExpiresAtMs: Long
          _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs)
          val _tmpSavedAtMs: Long
          _tmpSavedAtMs = _stmt.getLong(_columnIndexOfSavedAtMs)
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpTransportsUsedCsv: String
          _tmpTransportsUsedCsv = _stmt.getText(_columnIndexOfTransportsUsedCsv)
          val _tmpIsRequest: Boolean
          val _tmp: Int
          // Flags are read as Long and compared with zero: a stored 1 or 2 gives true, and only 0
          // gives false.
          _tmp = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          // The constructor arguments follow the same field order that bind uses for writing.
          _item =
              MessageEntity(_tmpMsgIdHex,_tmpPeerEd25519Hex,_tmpDirection,_tmpText,_tmpReplyToMsgIdHex,_tmpCreatedAtMs,_tmpExpiresAtMs,_tmpSavedAtMs,_tmpDeliveryStatus,_tmpTransportsUsedCsv,_tmpIsRequest,_tmpIsRead)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or a
        // read throws partway through the rows.
        _stmt.close()
      }
    }
  }

  /**
   * Emits every message that is not a request, for all peers, newest first because of DESC.
   * Callers that group the messages by peer get each peer's latest message first.
   */
  public override fun observeAllNonRequests(): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE is_request = 0 ORDER BY created_at_ms DESC"
    // Watches only the messages table, the same way observeConversation does.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "msg_id_hex")
        val _columnIndexOfPeerEd25519Hex: Int = getColumnIndexOrThrow(_stmt, "peer_ed25519_hex")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfReplyToMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "reply_to_msg_id_hex")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfExpiresAtMs: Int = getColumnIndexOrThrow(_stmt, "expires_at_ms")
        val _columnIndexOfSavedAtMs: Int = getColumnIndexOrThrow(_stmt, "saved_at_ms")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "delivery_status")
        val _columnIndexOfTransportsUsedCsv: Int = getColumnIndexOrThrow(_stmt, "transports_used_csv")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "is_request")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "is_read")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpMsgIdHex: String
          _tmpMsgIdHex = _stmt.getText(_columnIndexOfMsgIdHex)
          val _tmpPeerEd25519Hex: String
          _tmpPeerEd25519Hex = _stmt.getText(_columnIndexOfPeerEd25519Hex)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpReplyToMsgIdHex: String?
          if (_stmt.isNull(_columnIndexOfReplyToMsgIdHex)) {
            _tmpReplyToMsgIdHex = null
          } else {
            _tmpReplyToMsgIdHex = _stmt.getText(_columnIndexOfReplyToMsgIdHex)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpExpiresAtMs: Long
          _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs)
          val _tmpSavedAtMs: Long
          _tmpSavedAtMs = _stmt.getLong(_columnIndexOfSavedAtMs)
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpTransportsUsedCsv: String
          _tmpTransportsUsedCsv = _stmt.getText(_columnIndexOfTransportsUsedCsv)
          val _tmpIsRequest: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          _item =
              MessageEntity(_tmpMsgIdHex,_tmpPeerEd25519Hex,_tmpDirection,_tmpText,_tmpReplyToMsgIdHex,_tmpCreatedAtMs,_tmpExpiresAtMs,_tmpSavedAtMs,_tmpDeliveryStatus,_tmpTransportsUsedCsv,_tmpIsRequest,_tmpIsRead)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits pending request messages from every peer, oldest first. After clearRequestsForPeer these
   * rows leave this list and appear in the non-request flows.
   */
  public override fun observeRequests(): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE is_request = 1 ORDER BY created_at_ms ASC"
    // Re-emits on any write to messages, so a newly upserted request shows up without another
    // call.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "msg_id_hex")
        val _columnIndexOfPeerEd25519Hex: Int = getColumnIndexOrThrow(_stmt, "peer_ed25519_hex")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfReplyToMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "reply_to_msg_id_hex")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfExpiresAtMs: Int = getColumnIndexOrThrow(_stmt, "expires_at_ms")
        val _columnIndexOfSavedAtMs: Int = getColumnIndexOrThrow(_stmt, "saved_at_ms")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "delivery_status")
        val _columnIndexOfTransportsUsedCsv: Int = getColumnIndexOrThrow(_stmt, "transports_used_csv")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "is_request")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "is_read")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpMsgIdHex: String
          _tmpMsgIdHex = _stmt.getText(_columnIndexOfMsgIdHex)
          val _tmpPeerEd25519Hex: String
          _tmpPeerEd25519Hex = _stmt.getText(_columnIndexOfPeerEd25519Hex)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpReplyToMsgIdHex: String?
          if (_stmt.isNull(_columnIndexOfReplyToMsgIdHex)) {
            _tmpReplyToMsgIdHex = null
          } else {
            _tmpReplyToMsgIdHex = _stmt.getText(_columnIndexOfReplyToMsgIdHex)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpExpiresAtMs: Long
          _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs)
          val _tmpSavedAtMs: Long
          _tmpSavedAtMs = _stmt.getLong(_columnIndexOfSavedAtMs)
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpTransportsUsedCsv: String
          _tmpTransportsUsedCsv = _stmt.getText(_columnIndexOfTransportsUsedCsv)
          val _tmpIsRequest: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          _item =
              MessageEntity(_tmpMsgIdHex,_tmpPeerEd25519Hex,_tmpDirection,_tmpText,_tmpReplyToMsgIdHex,_tmpCreatedAtMs,_tmpExpiresAtMs,_tmpSavedAtMs,_tmpDeliveryStatus,_tmpTransportsUsedCsv,_tmpIsRequest,_tmpIsRead)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single message by its id and returns null when none exists.
   */
  public override suspend fun getById(msgIdHex: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE msg_id_hex = ?"
    // isReadOnly true and inTransaction false: a plain read that can use a reader connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, msgIdHex)
        val _columnIndexOfMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "msg_id_hex")
        val _columnIndexOfPeerEd25519Hex: Int = getColumnIndexOrThrow(_stmt, "peer_ed25519_hex")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfReplyToMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "reply_to_msg_id_hex")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfExpiresAtMs: Int = getColumnIndexOrThrow(_stmt, "expires_at_ms")
        val _columnIndexOfSavedAtMs: Int = getColumnIndexOrThrow(_stmt, "saved_at_ms")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "delivery_status")
        val _columnIndexOfTransportsUsedCsv: Int = getColumnIndexOrThrow(_stmt, "transports_used_csv")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "is_request")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "is_read")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpMsgIdHex: String
          _tmpMsgIdHex = _stmt.getText(_columnIndexOfMsgIdHex)
          val _tmpPeerEd25519Hex: String
          _tmpPeerEd25519Hex = _stmt.getText(_columnIndexOfPeerEd25519Hex)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpReplyToMsgIdHex: String?
          if (_stmt.isNull(_columnIndexOfReplyToMsgIdHex)) {
            _tmpReplyToMsgIdHex = null
          } else {
            _tmpReplyToMsgIdHex = _stmt.getText(_columnIndexOfReplyToMsgIdHex)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpExpiresAtMs: Long
          _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs)
          val _tmpSavedAtMs: Long
          _tmpSavedAtMs = _stmt.getLong(_columnIndexOfSavedAtMs)
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpTransportsUsedCsv: String
          _tmpTransportsUsedCsv = _stmt.getText(_columnIndexOfTransportsUsedCsv)
          val _tmpIsRequest: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          _result =
              MessageEntity(_tmpMsgIdHex,_tmpPeerEd25519Hex,_tmpDirection,_tmpText,_tmpReplyToMsgIdHex,_tmpCreatedAtMs,_tmpExpiresAtMs,_tmpSavedAtMs,_tmpDeliveryStatus,_tmpTransportsUsedCsv,_tmpIsRequest,_tmpIsRead)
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
   * Returns how many delivered markers have the given id. A result above zero means a marker is
   * stored for that message.
   */
  public override suspend fun countDeliveredMarker(msgIdHex: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM delivered_markers WHERE msg_id_hex = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, msgIdHex)
        val _result: Int
        // COUNT(*) always returns exactly one row, so the else branch that returns 0 is only a
        // fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read from column 0 because the query returns a single unnamed aggregate
          // column.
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
   * Counts the partial assemblies that came from one neighbor key. Callers can compare this number
   * with a limit before storing more from that source.
   */
  public override suspend fun countPartialsForNeighbor(neighborKey: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM partial_assemblies WHERE source_neighbor_key = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, neighborKey)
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
   * Counts every partial assembly, whatever its source, for example to check a global limit on
   * stored partials.
   */
  public override suspend fun countAllPartials(): Int {
    val _sql: String = "SELECT COUNT(*) FROM partial_assemblies"
    return performSuspending(__db, true, false) { _connection ->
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
   * Loads the reassembly metadata for one message and returns null when nothing is stored for that
   * id.
   */
  public override suspend fun getPartialMeta(msgIdHex: String): PartialAssemblyEntity? {
    val _sql: String = "SELECT * FROM partial_assemblies WHERE msg_id_hex = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, msgIdHex)
        val _columnIndexOfMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "msg_id_hex")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfImmutableFlags: Int = getColumnIndexOrThrow(_stmt, "immutable_flags")
        val _columnIndexOfFragTotal: Int = getColumnIndexOrThrow(_stmt, "frag_total")
        val _columnIndexOfTotalEncryptedLen: Int = getColumnIndexOrThrow(_stmt, "total_encrypted_len")
        val _columnIndexOfRelayExpirySec: Int = getColumnIndexOrThrow(_stmt, "relay_expiry_sec")
        val _columnIndexOfSourceNeighborKey: Int = getColumnIndexOrThrow(_stmt, "source_neighbor_key")
        val _columnIndexOfFirstSeenWallMs: Int = getColumnIndexOrThrow(_stmt, "first_seen_wall_ms")
        val _columnIndexOfTimeoutAtWallMs: Int = getColumnIndexOrThrow(_stmt, "timeout_at_wall_ms")
        val _columnIndexOfReceivedBitmap: Int = getColumnIndexOrThrow(_stmt, "received_bitmap")
        val _result: PartialAssemblyEntity?
        if (_stmt.step()) {
          val _tmpMsgIdHex: String
          _tmpMsgIdHex = _stmt.getText(_columnIndexOfMsgIdHex)
          val _tmpVersion: Int
          // Stored integers are read as Long and narrowed with toInt. A value that fits in Int,
          // such as 5, comes back unchanged.
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpMsgType: Int
          _tmpMsgType = _stmt.getLong(_columnIndexOfMsgType).toInt()
          val _tmpImmutableFlags: Int
          _tmpImmutableFlags = _stmt.getLong(_columnIndexOfImmutableFlags).toInt()
          val _tmpFragTotal: Int
          _tmpFragTotal = _stmt.getLong(_columnIndexOfFragTotal).toInt()
          val _tmpTotalEncryptedLen: Int
          _tmpTotalEncryptedLen = _stmt.getLong(_columnIndexOfTotalEncryptedLen).toInt()
          val _tmpRelayExpirySec: Long
          _tmpRelayExpirySec = _stmt.getLong(_columnIndexOfRelayExpirySec)
          val _tmpSourceNeighborKey: String
          _tmpSourceNeighborKey = _stmt.getText(_columnIndexOfSourceNeighborKey)
          val _tmpFirstSeenWallMs: Long
          _tmpFirstSeenWallMs = _stmt.getLong(_columnIndexOfFirstSeenWallMs)
          val _tmpTimeoutAtWallMs: Long
          _tmpTimeoutAtWallMs = _stmt.getLong(_columnIndexOfTimeoutAtWallMs)
          val _tmpReceivedBitmap: Int
          _tmpReceivedBitmap = _stmt.getLong(_columnIndexOfReceivedBitmap).toInt()
          _result =
              PartialAssemblyEntity(_tmpMsgIdHex,_tmpVersion,_tmpMsgType,_tmpImmutableFlags,_tmpFragTotal,_tmpTotalEncryptedLen,_tmpRelayExpirySec,_tmpSourceNeighborKey,_tmpFirstSeenWallMs,_tmpTimeoutAtWallMs,_tmpReceivedBitmap)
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
   * Returns the id of the partial assembly with the earliest first_seen_wall_ms, which is the
   * candidate to evict first. Returns null when the table is empty.
   */
  public override suspend fun findOldestPartialMsgId(): String? {
    val _sql: String =
        "SELECT msg_id_hex FROM partial_assemblies ORDER BY first_seen_wall_ms ASC LIMIT 1"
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
   * Fetches a single fragment by message id and index, and returns null when that fragment has not
   * been stored.
   */
  public override suspend fun getPartialFragment(msgIdHex: String, fragIndex: Int):
      PartialFragmentEntity? {
    val _sql: String =
        "SELECT * FROM partial_fragments WHERE msg_id_hex = ? AND frag_index = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, msgIdHex)
        // The second placeholder takes the fragment index, widened to Long for binding.
        _argIndex = 2
        _stmt.bindLong(_argIndex, fragIndex.toLong())
        val _columnIndexOfMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "msg_id_hex")
        val _columnIndexOfFragIndex: Int = getColumnIndexOrThrow(_stmt, "frag_index")
        val _columnIndexOfPayloadHex: Int = getColumnIndexOrThrow(_stmt, "payload_hex")
        val _result: PartialFragmentEntity?
        if (_stmt.step()) {
          val _tmpMsgIdHex: String
          _tmpMsgIdHex = _stmt.getText(_columnIndexOfMsgIdHex)
          val _tmpFragIndex: Int
          _tmpFragIndex = _stmt.getLong(_columnIndexOfFragIndex).toInt()
          val _tmpPayloadHex: String
          _tmpPayloadHex = _stmt.getText(_columnIndexOfPayloadHex)
          _result = PartialFragmentEntity(_tmpMsgIdHex,_tmpFragIndex,_tmpPayloadHex)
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
   * Returns all stored fragments of one message in ascending index order, so they can be joined in
   * sequence. Missing indexes appear as gaps, and a message with no fragments gives an empty list.
   */
  public override suspend fun getAllPartialFragments(msgIdHex: String): List<PartialFragmentEntity> {
    val _sql: String =
        "SELECT * FROM partial_fragments WHERE msg_id_hex = ? ORDER BY frag_index ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, msgIdHex)
        val _columnIndexOfMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "msg_id_hex")
        val _columnIndexOfFragIndex: Int = getColumnIndexOrThrow(_stmt, "frag_index")
        val _columnIndexOfPayloadHex: Int = getColumnIndexOrThrow(_stmt, "payload_hex")
        val _result: MutableList<PartialFragmentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PartialFragmentEntity
          val _tmpMsgIdHex: String
          _tmpMsgIdHex = _stmt.getText(_columnIndexOfMsgIdHex)
          val _tmpFragIndex: Int
          _tmpFragIndex = _stmt.getLong(_columnIndexOfFragIndex).toInt()
          val _tmpPayloadHex: String
          _tmpPayloadHex = _stmt.getText(_columnIndexOfPayloadHex)
          _item = PartialFragmentEntity(_tmpMsgIdHex,_tmpFragIndex,_tmpPayloadHex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects the ids of partial assemblies that are past their reassembly timeout or past their
   * relay expiry plus 300000 ms. For example, relay_expiry_sec 1000 gives 1,000,000 + 300,000 =
   * 1,300,000, so that row is returned once nowWallMs exceeds 1,300,000, even if its timeout is
   * still in the future.
   */
  public override suspend fun findExpiredPartialIds(nowWallMs: Long): List<String> {
    val _sql: String =
        "SELECT msg_id_hex FROM partial_assemblies WHERE timeout_at_wall_ms < ? OR (relay_expiry_sec * 1000 + 300000) < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Both placeholders receive the same wall-clock time: the first is compared with the
        // timeout column, the second with the converted relay expiry.
        _stmt.bindLong(_argIndex, nowWallMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, nowWallMs)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only msg_id_hex is selected, so column 0 holds the id.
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
   * Clears the request flag on every message from this peer, not just one. This moves the whole
   * conversation out of observeRequests and into observeConversation and observeAllNonRequests.
   */
  public override suspend fun clearRequestsForPeer(peerHex: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE messages SET is_request = 0 WHERE peer_ed25519_hex = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, peerHex)
      // Stepping once runs the UPDATE. It returns no rows, and the result of step is ignored.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The is_read = 0 condition limits the update to unread rows, so messages that are already read
   * are not touched.
   */
  public override suspend fun markConversationRead(peerHex: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE messages SET is_read = 1 WHERE peer_ed25519_hex = ? AND is_read = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, peerHex)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every message with this peer, including request messages. Delivered markers and
   * partial data are in other tables and are not touched.
   */
  public override suspend fun deleteConversationMessages(peerHex: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages WHERE peer_ed25519_hex = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, peerHex)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row from messages. All observe flows then emit empty lists, and the other three
   * tables are left unchanged.
   */
  public override suspend fun deleteAllMessages(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM messages"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns the number of deleted markers. The comparison is strict, so a marker whose
   * expires_at_ms equals cutoffMs is kept: with cutoff 5000, markers expiring at 4999 are deleted
   * and those at 5000 remain.
   */
  public override suspend fun deleteExpiredDeliveredMarkers(cutoffMs: Long): Int =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM delivered_markers WHERE expires_at_ms < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, cutoffMs)
      _stmt.step()
      // The count of rows changed by the last statement on this connection is read right after the
      // DELETE. Because this happens inside the same transaction, it reflects this delete.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes only the metadata row. Fragments stored under the same id stay until
   * deletePartialFragments is called with that id.
   */
  public override suspend fun deletePartialMeta(msgIdHex: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM partial_assemblies WHERE msg_id_hex = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, msgIdHex)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every fragment of the message whatever its index. The metadata row is not touched, so
   * counts from countAllPartials do not change.
   */
  public override suspend fun deletePartialFragments(msgIdHex: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM partial_fragments WHERE msg_id_hex = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, msgIdHex)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every entity field maps directly to a text or integer column, so no type converters are
   * registered.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
