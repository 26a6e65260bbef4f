package com.welvator.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SeenCacheDao_Impl(
  __db: RoomDatabase,
) : SeenCacheDao {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfSeenCacheEntity: EntityInsertAdapter<SeenCacheEntity> = object :
      EntityInsertAdapter<SeenCacheEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `seen_cache` (`msg_id_hex`,`frag_index`,`digest_hex`,`expires_at_wall_ms`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SeenCacheEntity) {
      statement.bindText(1, entity.msgIdHex)
      statement.bindLong(2, entity.fragIndex.toLong())
      statement.bindText(3, entity.digestHex)
      statement.bindLong(4, entity.expiresAtWallMs)
    }
  }

  public override suspend fun upsert(entity: SeenCacheEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfSeenCacheEntity.insert(_connection, entity)
  }

  public override suspend fun get(msgIdHex: String, fragIndex: Int): SeenCacheEntity? {
    val _sql: String = "SELECT * FROM seen_cache WHERE msg_id_hex = ? AND frag_index = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, msgIdHex)
        _stmt.bindLong(2, fragIndex.toLong())
        val _columnIndexOfMsgIdHex: Int = getColumnIndexOrThrow(_stmt, "msg_id_hex")
        val _columnIndexOfFragIndex: Int = getColumnIndexOrThrow(_stmt, "frag_index")
        val _columnIndexOfDigestHex: Int = getColumnIndexOrThrow(_stmt, "digest_hex")
        val _columnIndexOfExpiresAtWallMs: Int = getColumnIndexOrThrow(_stmt, "expires_at_wall_ms")
        if (_stmt.step()) {
          SeenCacheEntity(_stmt.getText(_columnIndexOfMsgIdHex),
              _stmt.getLong(_columnIndexOfFragIndex).toInt(), _stmt.getText(_columnIndexOfDigestHex),
              _stmt.getLong(_columnIndexOfExpiresAtWallMs))
        } else {
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteExpired(nowWallMs: Long): Int = performSuspending(__db, false,
      true) { _connection ->
    val _stmt: SQLiteStatement =
        _connection.prepare("DELETE FROM seen_cache WHERE expires_at_wall_ms < ?")
    try {
      _stmt.bindLong(1, nowWallMs)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun count(): Int = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM seen_cache")
    try {
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteOldest(excess: Int): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(
        "DELETE FROM seen_cache WHERE msg_id_hex IN (SELECT msg_id_hex FROM seen_cache ORDER BY expires_at_wall_ms ASC LIMIT ?)")
    try {
      _stmt.bindLong(1, excess.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
