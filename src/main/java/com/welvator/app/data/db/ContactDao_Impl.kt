/*
 * Implements ContactDao for the `contacts` table on top of Room's connection API. Each write goes
 * through one insert adapter that binds a ContactEntity's nine fields into an INSERT OR REPLACE
 * statement. Reads prepare a statement, look up column indices by name, step through the rows and
 * rebuild ContactEntity objects using the same constructor order. The two observe methods return
 * Flows that re-run their query whenever Room reports a change to `contacts`. The two get methods
 * are one-shot suspend lookups that return null when nothing matches. Every prepared read
 * statement is closed in a finally block.
 */
package com.welvator.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds the database handle and one insert adapter, both set in init. Every DAO method borrows a
 * connection from that database through Room's helpers instead of keeping one open.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused by every upsert call, so each call only binds values and executes the
   * same statement text.
   */
  private val __insertAdapterOfContactEntity: EntityInsertAdapter<ContactEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfContactEntity = object : EntityInsertAdapter<ContactEntity>() {
      // With INSERT OR REPLACE, a new row that clashes with an existing row on the primary key or
      // a unique constraint deletes the old row and inserts this one, so upsert does not fail on a
      // duplicate key. The column list order sets the placeholder numbers used in bind below.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `contacts` (`ed25519_hex`,`x25519_hex`,`key_id_hex`,`display_name`,`trust_state`,`fingerprint`,`added_at_ms`,`verified_at_ms`,`previous_key_id_hex`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list above. For example, display_name is
      // the fourth column, so it is bound at index 4; reordering either side without the other
      // would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindText(1, entity.ed25519Hex)
        statement.bindText(2, entity.x25519Hex)
        statement.bindText(3, entity.keyIdHex)
        statement.bindText(4, entity.displayName)
        statement.bindText(5, entity.trustState)
        statement.bindText(6, entity.fingerprint)
        statement.bindLong(7, entity.addedAtMs)
        // verified_at_ms and previous_key_id_hex are the only fields bound as possibly null, and a
        // null becomes SQL NULL instead of a number or text.
        val _tmpVerifiedAtMs: Long? = entity.verifiedAtMs
        if (_tmpVerifiedAtMs == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpVerifiedAtMs)
        }
        val _tmpPreviousKeyIdHex: String? = entity.previousKeyIdHex
        if (_tmpPreviousKeyIdHex == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPreviousKeyIdHex)
        }
      }
    }
  }

  /**
   * Runs as a write (read-only flag false) inside a transaction (third flag true) and suspends
   * until Room provides a writer connection. An SQLite error thrown by the insert reaches the
   * caller.
   */
  public override suspend fun upsert(entity: ContactEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfContactEntity.insert(_connection, entity)
  }

  public override fun observeContacts(): Flow<List<ContactEntity>> {
    // Selects every contact whose trust_state is not 'UNKNOWN_REQUEST', sorted by display_name
    // under SQLite's default byte-wise collation. Uppercase letters therefore sort before
    // lowercase ones, so 'Zoe' comes before 'adam'.
    val _sql: String = "SELECT * FROM contacts WHERE trust_state != 'UNKNOWN_REQUEST' ORDER BY display_name ASC"
    // The Flow re-runs the whole query and emits a fresh list each time Room invalidates the
    // `contacts` table, for example after upsert. Collectors therefore receive a complete snapshot
    // each time, not a diff.
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name, so the order of SELECT * does not matter. A column missing
        // from the result throws here, before any row is read.
        val _columnIndexOfEd25519Hex: Int = getColumnIndexOrThrow(_stmt, "ed25519_hex")
        val _columnIndexOfX25519Hex: Int = getColumnIndexOrThrow(_stmt, "x25519_hex")
        val _columnIndexOfKeyIdHex: Int = getColumnIndexOrThrow(_stmt, "key_id_hex")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
        val _columnIndexOfTrustState: Int = getColumnIndexOrThrow(_stmt, "trust_state")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfAddedAtMs: Int = getColumnIndexOrThrow(_stmt, "added_at_ms")
        val _columnIndexOfVerifiedAtMs: Int = getColumnIndexOrThrow(_stmt, "verified_at_ms")
        val _columnIndexOfPreviousKeyIdHex: Int = getColumnIndexOrThrow(_stmt, "previous_key_id_hex")
        val _result: MutableList<ContactEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so an empty result
        // gives an empty list, never null.
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpEd25519Hex: String
          _tmpEd25519Hex = _stmt.getText(_columnIndexOfEd25519Hex)
          val _tmpX25519Hex: String
          _tmpX25519Hex = _stmt.getText(_columnIndexOfX25519Hex)
          val _tmpKeyIdHex: String
          _tmpKeyIdHex = _stmt.getText(_columnIndexOfKeyIdHex)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpTrustState: String
          _tmpTrustState = _stmt.getText(_columnIndexOfTrustState)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpAddedAtMs: Long
          _tmpAddedAtMs = _stmt.getLong(_columnIndexOfAddedAtMs)
          val _tmpVerifiedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAtMs)) {
            _tmpVerifiedAtMs = null
          } else {
            _tmpVerifiedAtMs = _stmt.getLong(_columnIndexOfVerifiedAtMs)
          }
          val _tmpPreviousKeyIdHex: String?
          if (_stmt.isNull(_columnIndexOfPreviousKeyIdHex)) {
            _tmpPreviousKeyIdHex = null
          } else {
            _tmpPreviousKeyIdHex = _stmt.getText(_columnIndexOfPreviousKeyIdHex)
          }
          // Constructor arguments are positional and must match ContactEntity's parameter order.
          // Swapping two String columns would still compile but would put the wrong values in the
          // wrong fields.
          _item = ContactEntity(_tmpEd25519Hex,_tmpX25519Hex,_tmpKeyIdHex,_tmpDisplayName,_tmpTrustState,_tmpFingerprint,_tmpAddedAtMs,_tmpVerifiedAtMs,_tmpPreviousKeyIdHex)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  public override fun observeRequests(): Flow<List<ContactEntity>> {
    // The complement of observeContacts: only 'UNKNOWN_REQUEST' rows, newest first. If two rows
    // have added_at_ms 1000 and 2000, the row with 2000 is emitted first.
    val _sql: String = "SELECT * FROM contacts WHERE trust_state = 'UNKNOWN_REQUEST' ORDER BY added_at_ms DESC"
    // Watches the same table as observeContacts. When upsert moves a row out of 'UNKNOWN_REQUEST',
    // the row leaves this list and appears in the other Flow on its next emission.
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEd25519Hex: Int = getColumnIndexOrThrow(_stmt, "ed25519_hex")
        val _columnIndexOfX25519Hex: Int = getColumnIndexOrThrow(_stmt, "x25519_hex")
        val _columnIndexOfKeyIdHex: Int = getColumnIndexOrThrow(_stmt, "key_id_hex")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
        val _columnIndexOfTrustState: Int = getColumnIndexOrThrow(_stmt, "trust_state")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfAddedAtMs: Int = getColumnIndexOrThrow(_stmt, "added_at_ms")
        val _columnIndexOfVerifiedAtMs: Int = getColumnIndexOrThrow(_stmt, "verified_at_ms")
        val _columnIndexOfPreviousKeyIdHex: Int = getColumnIndexOrThrow(_stmt, "previous_key_id_hex")
        val _result: MutableList<ContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpEd25519Hex: String
          _tmpEd25519Hex = _stmt.getText(_columnIndexOfEd25519Hex)
          val _tmpX25519Hex: String
          _tmpX25519Hex = _stmt.getText(_columnIndexOfX25519Hex)
          val _tmpKeyIdHex: String
          _tmpKeyIdHex = _stmt.getText(_columnIndexOfKeyIdHex)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpTrustState: String
          _tmpTrustState = _stmt.getText(_columnIndexOfTrustState)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpAddedAtMs: Long
          _tmpAddedAtMs = _stmt.getLong(_columnIndexOfAddedAtMs)
          val _tmpVerifiedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAtMs)) {
            _tmpVerifiedAtMs = null
          } else {
            _tmpVerifiedAtMs = _stmt.getLong(_columnIndexOfVerifiedAtMs)
          }
          val _tmpPreviousKeyIdHex: String?
          if (_stmt.isNull(_columnIndexOfPreviousKeyIdHex)) {
            _tmpPreviousKeyIdHex = null
          } else {
            _tmpPreviousKeyIdHex = _stmt.getText(_columnIndexOfPreviousKeyIdHex)
          }
          // Uses the same row mapping as observeContacts and the two get methods, so a schema
          // change must update all four copies together.
          _item = ContactEntity(_tmpEd25519Hex,_tmpX25519Hex,_tmpKeyIdHex,_tmpDisplayName,_tmpTrustState,_tmpFingerprint,_tmpAddedAtMs,_tmpVerifiedAtMs,_tmpPreviousKeyIdHex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByEd25519(ed25519Hex: String): ContactEntity? {
    // Has no LIMIT, but only the first row is read; any further matches are ignored.
    val _sql: String = "SELECT * FROM contacts WHERE ed25519_hex = ?"
    // Read-only (true) and outside a transaction (false), so it needs no writer connection and
    // does not block upserts for longer than the read itself.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder takes index 1; the parameter is declared non-null, so bindText
        // always receives text.
        _stmt.bindText(_argIndex, ed25519Hex)
        val _columnIndexOfEd25519Hex: Int = getColumnIndexOrThrow(_stmt, "ed25519_hex")
        val _columnIndexOfX25519Hex: Int = getColumnIndexOrThrow(_stmt, "x25519_hex")
        val _columnIndexOfKeyIdHex: Int = getColumnIndexOrThrow(_stmt, "key_id_hex")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
        val _columnIndexOfTrustState: Int = getColumnIndexOrThrow(_stmt, "trust_state")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfAddedAtMs: Int = getColumnIndexOrThrow(_stmt, "added_at_ms")
        val _columnIndexOfVerifiedAtMs: Int = getColumnIndexOrThrow(_stmt, "verified_at_ms")
        val _columnIndexOfPreviousKeyIdHex: Int = getColumnIndexOrThrow(_stmt, "previous_key_id_hex")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpEd25519Hex: String
          _tmpEd25519Hex = _stmt.getText(_columnIndexOfEd25519Hex)
          val _tmpX25519Hex: String
          _tmpX25519Hex = _stmt.getText(_columnIndexOfX25519Hex)
          val _tmpKeyIdHex: String
          _tmpKeyIdHex = _stmt.getText(_columnIndexOfKeyIdHex)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpTrustState: String
          _tmpTrustState = _stmt.getText(_columnIndexOfTrustState)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpAddedAtMs: Long
          _tmpAddedAtMs = _stmt.getLong(_columnIndexOfAddedAtMs)
          val _tmpVerifiedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAtMs)) {
            _tmpVerifiedAtMs = null
          } else {
            _tmpVerifiedAtMs = _stmt.getLong(_columnIndexOfVerifiedAtMs)
          }
          val _tmpPreviousKeyIdHex: String?
          if (_stmt.isNull(_columnIndexOfPreviousKeyIdHex)) {
            _tmpPreviousKeyIdHex = null
          } else {
            _tmpPreviousKeyIdHex = _stmt.getText(_columnIndexOfPreviousKeyIdHex)
          }
          _result = ContactEntity(_tmpEd25519Hex,_tmpX25519Hex,_tmpKeyIdHex,_tmpDisplayName,_tmpTrustState,_tmpFingerprint,_tmpAddedAtMs,_tmpVerifiedAtMs,_tmpPreviousKeyIdHex)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByKeyId(keyIdHex: String): ContactEntity? {
    // Uses LIMIT 1 with no ORDER BY. If several contacts share one key_id_hex, SQLite decides
    // which row is returned, so callers should not rely on a particular one.
    val _sql: String = "SELECT * FROM contacts WHERE key_id_hex = ? LIMIT 1"
    // Opened read-only and without a transaction, the same way as getByEd25519.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, keyIdHex)
        val _columnIndexOfEd25519Hex: Int = getColumnIndexOrThrow(_stmt, "ed25519_hex")
        val _columnIndexOfX25519Hex: Int = getColumnIndexOrThrow(_stmt, "x25519_hex")
        val _columnIndexOfKeyIdHex: Int = getColumnIndexOrThrow(_stmt, "key_id_hex")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
        val _columnIndexOfTrustState: Int = getColumnIndexOrThrow(_stmt, "trust_state")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfAddedAtMs: Int = getColumnIndexOrThrow(_stmt, "added_at_ms")
        val _columnIndexOfVerifiedAtMs: Int = getColumnIndexOrThrow(_stmt, "verified_at_ms")
        val _columnIndexOfPreviousKeyIdHex: Int = getColumnIndexOrThrow(_stmt, "previous_key_id_hex")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpEd25519Hex: String
          _tmpEd25519Hex = _stmt.getText(_columnIndexOfEd25519Hex)
          val _tmpX25519Hex: String
          _tmpX25519Hex = _stmt.getText(_columnIndexOfX25519Hex)
          val _tmpKeyIdHex: String
          _tmpKeyIdHex = _stmt.getText(_columnIndexOfKeyIdHex)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpTrustState: String
          _tmpTrustState = _stmt.getText(_columnIndexOfTrustState)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpAddedAtMs: Long
          _tmpAddedAtMs = _stmt.getLong(_columnIndexOfAddedAtMs)
          val _tmpVerifiedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAtMs)) {
            _tmpVerifiedAtMs = null
          } else {
            _tmpVerifiedAtMs = _stmt.getLong(_columnIndexOfVerifiedAtMs)
          }
          val _tmpPreviousKeyIdHex: String?
          if (_stmt.isNull(_columnIndexOfPreviousKeyIdHex)) {
            _tmpPreviousKeyIdHex = null
          } else {
            _tmpPreviousKeyIdHex = _stmt.getText(_columnIndexOfPreviousKeyIdHex)
          }
          // Builds the entity in the same positional order as the other readers.
          _result = ContactEntity(_tmpEd25519Hex,_tmpX25519Hex,_tmpKeyIdHex,_tmpDisplayName,_tmpTrustState,_tmpFingerprint,_tmpAddedAtMs,_tmpVerifiedAtMs,_tmpPreviousKeyIdHex)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to a String, a Long or their
     * nullable forms, so no converter classes are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
