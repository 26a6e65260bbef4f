package com.welvator.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SettingsDao_Impl(
  __db: RoomDatabase,
) : SettingsDao {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfAppSettingsEntity: EntityInsertAdapter<AppSettingsEntity> = object :
      EntityInsertAdapter<AppSettingsEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `app_settings` (`id`,`internet_mode`,`internet_disclosure_accepted`,`bridge_opt_in_accepted`,`auto_off_at_ms`,`nostr_relays_newline`,`local_display_name`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AppSettingsEntity) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindText(2, entity.internetMode)
      statement.bindLong(3, if (entity.internetDisclosureAccepted) 1L else 0L)
      statement.bindLong(4, if (entity.bridgeOptInAccepted) 1L else 0L)
      val _tmpAutoOffAtMs: Long? = entity.autoOffAtMs
      if (_tmpAutoOffAtMs == null) statement.bindNull(5) else statement.bindLong(5, _tmpAutoOffAtMs)
      statement.bindText(6, entity.nostrRelaysNewline)
      val _tmpLocalDisplayName: String? = entity.localDisplayName
      if (_tmpLocalDisplayName == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpLocalDisplayName)
      }
    }
  }

  public override suspend fun upsert(entity: AppSettingsEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAppSettingsEntity.insert(_connection, entity)
  }

  public override fun observe(): Flow<AppSettingsEntity?> =
      createFlow(__db, false, arrayOf("app_settings")) { _connection -> readRow(_connection) }

  public override suspend fun get(): AppSettingsEntity? = performSuspending(__db, true, false) {
      _connection ->
    readRow(_connection)
  }

  private fun readRow(_connection: SQLiteConnection): AppSettingsEntity? {
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM app_settings WHERE id = ?")
    try {
      _stmt.bindLong(1, 1L)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfInternetMode: Int = getColumnIndexOrThrow(_stmt, "internet_mode")
      val _columnIndexOfDisclosure: Int = getColumnIndexOrThrow(_stmt, "internet_disclosure_accepted")
      val _columnIndexOfBridgeOptIn: Int = getColumnIndexOrThrow(_stmt, "bridge_opt_in_accepted")
      val _columnIndexOfAutoOffAtMs: Int = getColumnIndexOrThrow(_stmt, "auto_off_at_ms")
      val _columnIndexOfRelays: Int = getColumnIndexOrThrow(_stmt, "nostr_relays_newline")
      val _columnIndexOfLocalDisplayName: Int = getColumnIndexOrThrow(_stmt, "local_display_name")
      if (!_stmt.step()) return null
      return AppSettingsEntity(
        id = _stmt.getLong(_columnIndexOfId).toInt(),
        internetMode = _stmt.getText(_columnIndexOfInternetMode),
        internetDisclosureAccepted = _stmt.getLong(_columnIndexOfDisclosure) != 0L,
        bridgeOptInAccepted = _stmt.getLong(_columnIndexOfBridgeOptIn) != 0L,
        autoOffAtMs = if (_stmt.isNull(_columnIndexOfAutoOffAtMs)) null else
            _stmt.getLong(_columnIndexOfAutoOffAtMs),
        nostrRelaysNewline = _stmt.getText(_columnIndexOfRelays),
        localDisplayName = if (_stmt.isNull(_columnIndexOfLocalDisplayName)) null else
            _stmt.getText(_columnIndexOfLocalDisplayName),
      )
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
