/*
 * Implements a Room database with nine tables, built on the platform SQLite connection API. It
 * creates every table with fixed SQL, checks on open that each existing table matches the expected
 * columns, and registers all nine tables for change tracking. Room calls createOpenDelegate once
 * to get the object that creates, drops, migrates and validates the schema, and calls onOpen on
 * each open so the invalidation tracker can start. Each DAO accessor builds its implementation on
 * first use and then returns that same instance; each instance is given this database to run its
 * queries on.
 */
package com.welvator.app.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * The table name list is repeated in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables. Adding, renaming or removing a table means editing
 * all five in step, or tables will go unvalidated, unobserved or uncleared.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WelvaTorDatabase_Impl : WelvaTorDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to messageDao still produce
   * only one MessageDao_Impl. That instance holds this database and is reused for the life of the
   * object.
   */
  private val messageDaoLazy: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  /**
   * Built only when queueDao is first called; a process that never touches the queue never creates
   * this DAO.
   */
  private val queueDaoLazy: Lazy<QueueDao> = lazy {
    QueueDao_Impl(this)
  }

  /**
   * Holds a single SeenCacheDao_Impl created on demand and tied to this database instance.
   */
  private val seenCacheDaoLazy: Lazy<SeenCacheDao> = lazy {
    SeenCacheDao_Impl(this)
  }

  /**
   * Holds a single ContactDao_Impl created on demand and shared by every caller of contactDao.
   */
  private val contactDaoLazy: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  /**
   * Holds a single SettingsDao_Impl created on demand; the lazy wrapper keeps construction out of
   * the database constructor.
   */
  private val settingsDaoLazy: Lazy<SettingsDao> = lazy {
    SettingsDao_Impl(this)
  }

  /**
   * Room passes schema version 1 and two identity hashes to the delegate. The first hash is the
   * same string that createAllTables writes into room_master_table, and Room compares the stored
   * value with it to detect a schema change. Any edit to the table SQL below must stay consistent
   * with these values and with the validation in onValidateSchema.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "0ade2ecef366b816c01351fecf2924b5", "acca52852250fea87e07a9067e138c42") {
      // Every statement uses IF NOT EXISTS, so running this against a database that already has
      // some of the tables skips them instead of failing. No table declares foreign keys, so the
      // creation order carries no dependency.
      public override fun createAllTables(connection: SQLiteConnection) {
        // is_read is the only column in any table with a SQL default. A row inserted without
        // is_read gets 1. The validation below expects the default text "1", so changing the
        // DEFAULT here without changing it there makes validation fail on the next open.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`msg_id_hex` TEXT NOT NULL, `peer_ed25519_hex` TEXT NOT NULL, `direction` TEXT NOT NULL, `text` TEXT NOT NULL, `reply_to_msg_id_hex` TEXT, `created_at_ms` INTEGER NOT NULL, `expires_at_ms` INTEGER NOT NULL, `saved_at_ms` INTEGER NOT NULL, `delivery_status` TEXT NOT NULL, `transports_used_csv` TEXT NOT NULL, `is_request` INTEGER NOT NULL, `is_read` INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(`msg_id_hex`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `delivered_markers` (`msg_id_hex` TEXT NOT NULL, `expires_at_ms` INTEGER NOT NULL, PRIMARY KEY(`msg_id_hex`))")
        // All eleven columns are NOT NULL and keyed by msg_id_hex alone, so a message id can hold
        // at most one assembly row at a time.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `partial_assemblies` (`msg_id_hex` TEXT NOT NULL, `version` INTEGER NOT NULL, `msg_type` INTEGER NOT NULL, `immutable_flags` INTEGER NOT NULL, `frag_total` INTEGER NOT NULL, `total_encrypted_len` INTEGER NOT NULL, `relay_expiry_sec` INTEGER NOT NULL, `source_neighbor_key` TEXT NOT NULL, `first_seen_wall_ms` INTEGER NOT NULL, `timeout_at_wall_ms` INTEGER NOT NULL, `received_bitmap` INTEGER NOT NULL, PRIMARY KEY(`msg_id_hex`))")
        // The composite key (msg_id_hex, frag_index) allows one row per fragment index per
        // message. For example, message "ab" with fragments 0 and 1 gives two rows, and storing
        // fragment 1 again hits the same key; the DAO's conflict strategy decides what happens
        // then.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `partial_fragments` (`msg_id_hex` TEXT NOT NULL, `frag_index` INTEGER NOT NULL, `payload_hex` TEXT NOT NULL, PRIMARY KEY(`msg_id_hex`, `frag_index`))")
        // The key is entry_key_hex, not msg_id_hex, so the same message id can appear in more than
        // one queue entry. recipient_x25519_hex and source_peer_hint are the only nullable
        // columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbound_queue` (`entry_key_hex` TEXT NOT NULL, `msg_id_hex` TEXT NOT NULL, `msg_type` INTEGER NOT NULL, `recipient_x25519_hex` TEXT, `is_relayed_third_party` INTEGER NOT NULL, `source_peer_hint` TEXT, `created_at_ms` INTEGER NOT NULL, `expires_at_ms` INTEGER NOT NULL, `relay_expiry_sec` INTEGER NOT NULL, `attempt_count` INTEGER NOT NULL, `next_retry_at_ms` INTEGER NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`entry_key_hex`))")
        // Rows are keyed by (entry_key_hex, frag_index), and msg_id_hex is stored but is not part
        // of the key. No foreign key ties these rows to outbound_queue, so deleting a queue entry
        // leaves its fragments in place unless they are deleted separately.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `queue_fragments` (`entry_key_hex` TEXT NOT NULL, `msg_id_hex` TEXT NOT NULL, `frag_index` INTEGER NOT NULL, `frag_total` INTEGER NOT NULL, `frame_hex` TEXT NOT NULL, PRIMARY KEY(`entry_key_hex`, `frag_index`))")
        // seen_cache uses the same (msg_id_hex, frag_index) key shape as partial_fragments, giving
        // one digest row per fragment index per message.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `seen_cache` (`msg_id_hex` TEXT NOT NULL, `frag_index` INTEGER NOT NULL, `digest_hex` TEXT NOT NULL, `expires_at_wall_ms` INTEGER NOT NULL, PRIMARY KEY(`msg_id_hex`, `frag_index`))")
        // Contacts are keyed by ed25519_hex. verified_at_ms and previous_key_id_hex are nullable,
        // and every other column must be set on insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`ed25519_hex` TEXT NOT NULL, `x25519_hex` TEXT NOT NULL, `key_id_hex` TEXT NOT NULL, `display_name` TEXT NOT NULL, `trust_state` TEXT NOT NULL, `fingerprint` TEXT NOT NULL, `added_at_ms` INTEGER NOT NULL, `verified_at_ms` INTEGER, `previous_key_id_hex` TEXT, PRIMARY KEY(`ed25519_hex`))")
        // app_settings has an integer primary key named id. Nothing here inserts a row, so the
        // table starts empty until a DAO writes one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_settings` (`id` INTEGER NOT NULL, `internet_mode` TEXT NOT NULL, `internet_disclosure_accepted` INTEGER NOT NULL, `bridge_opt_in_accepted` INTEGER NOT NULL, `auto_off_at_ms` INTEGER, `nostr_relays_newline` TEXT NOT NULL, `local_display_name` TEXT, PRIMARY KEY(`id`))")
        // room_master_table is Room's own bookkeeping table. It is created but is not an entity,
        // so it is absent from validation, tracking, dropping and clearing.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE with a constant id means this statement always overwrites the same
        // single row instead of adding new ones each time it runs.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0ade2ecef366b816c01351fecf2924b5')")
      }

      // Drops only the nine entity tables and leaves room_master_table in place. IF EXISTS makes
      // the call succeed even when some tables were never created.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `delivered_markers`")
        connection.execSQL("DROP TABLE IF EXISTS `partial_assemblies`")
        connection.execSQL("DROP TABLE IF EXISTS `partial_fragments`")
        connection.execSQL("DROP TABLE IF EXISTS `outbound_queue`")
        connection.execSQL("DROP TABLE IF EXISTS `queue_fragments`")
        connection.execSQL("DROP TABLE IF EXISTS `seen_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `app_settings`")
      }

      // Nothing runs after the tables are first created, so a new database has no seed rows in any
      // table, including app_settings.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // The invalidation tracker must be set up on the opened connection before observers of the
      // nine tables can receive change notifications; skipping this would leave observers without
      // updates.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration steps, removing full-text-search sync triggers so that migration
      // SQL does not trip over them.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No extra work follows a migration; the schema check in onValidateSchema is what confirms
      // the result.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn, this builds the expected TableInfo, reads the actual structure
      // with read, and compares the two. It returns a failing result at the first mismatch, so
      // only one broken table is reported per open even if several differ. Only if all nine match
      // does it return success.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // primaryKeyPosition is the column's 1-based place in the primary key, and 0 means the
        // column is not part of the key. Here msg_id_hex is the sole key column, matching PRIMARY
        // KEY(`msg_id_hex`).
        _columnsMessages.put("msg_id_hex", TableInfo.Column(
            name = "msg_id_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsMessages.put("peer_ed25519_hex", TableInfo.Column(
            name = "peer_ed25519_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsMessages.put("direction", TableInfo.Column(
            name = "direction",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsMessages.put("text", TableInfo.Column(
            name = "text",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        // notNull false must mirror the missing NOT NULL on reply_to_msg_id_hex in the CREATE
        // statement, or the comparison fails.
        _columnsMessages.put("reply_to_msg_id_hex", TableInfo.Column(
            name = "reply_to_msg_id_hex",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsMessages.put("created_at_ms", TableInfo.Column(
            name = "created_at_ms",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsMessages.put("expires_at_ms", TableInfo.Column(
            name = "expires_at_ms",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsMessages.put("saved_at_ms", TableInfo.Column(
            name = "saved_at_ms",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsMessages.put("delivery_status", TableInfo.Column(
            name = "delivery_status",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsMessages.put("transports_used_csv", TableInfo.Column(
            name = "transports_used_csv",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsMessages.put("is_request", TableInfo.Column(
            name = "is_request",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        // The expected default "1" is compared with the DEFAULT clause in the CREATE statement. If
        // the SQL were changed to DEFAULT 0 while this stayed "1", every open of an existing
        // database would fail validation.
        _columnsMessages.put("is_read", TableInfo.Column(
            name = "is_read",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = "1",
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        // The empty sets record that the table has no foreign keys or indices. Adding an index in
        // SQL without listing it here would make the two descriptions differ.
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        // read inspects the table as it exists on this connection, so the check reflects the
        // stored database and not the CREATE statement above.
        val _existingMessages: TableInfo = read(connection, "messages")
        // TableInfo equality compares the table name, columns, foreign keys and indices together,
        // so any single difference fails the check.
        if (!_infoMessages.equals(_existingMessages)) {
          // The message names the table and its entity class and prints both descriptions, so a
          // failed open shows exactly which columns differ.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |messages(com.welvator.app.data.db.MessageEntity).
              | Expected:
              |${_infoMessages}
              | Found:
              |${_existingMessages}
              """.trimMargin())
        }
        // delivered_markers expects just two columns: msg_id_hex as the sole key and a required
        // expires_at_ms.
        val _columnsDeliveredMarkers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDeliveredMarkers.put("msg_id_hex", TableInfo.Column(
            name = "msg_id_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsDeliveredMarkers.put("expires_at_ms", TableInfo.Column(
            name = "expires_at_ms",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        val _foreignKeysDeliveredMarkers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDeliveredMarkers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDeliveredMarkers: TableInfo = TableInfo("delivered_markers",
            _columnsDeliveredMarkers, _foreignKeysDeliveredMarkers, _indicesDeliveredMarkers)
        val _existingDeliveredMarkers: TableInfo = read(connection, "delivered_markers")
        if (!_infoDeliveredMarkers.equals(_existingDeliveredMarkers)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |delivered_markers(com.welvator.app.data.db.DeliveredMarkerEntity).
              | Expected:
              |${_infoDeliveredMarkers}
              | Found:
              |${_existingDeliveredMarkers}
              """.trimMargin())
        }
        // All eleven expected columns are NOT NULL with no defaults, and they must match the
        // CREATE statement column for column.
        val _columnsPartialAssemblies: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPartialAssemblies.put("msg_id_hex", TableInfo.Column(
            name = "msg_id_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsPartialAssemblies.put("version", TableInfo.Column(
            name = "version",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsPartialAssemblies.put("msg_type", TableInfo.Column(
            name = "msg_type",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsPartialAssemblies.put("immutable_flags", TableInfo.Column(
            name = "immutable_flags",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsPartialAssemblies.put("frag_total", TableInfo.Column(
            name = "frag_total",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsPartialAssemblies.put("total_encrypted_len", TableInfo.Column(
            name = "total_encrypted_len",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsPartialAssemblies.put("relay_expiry_sec", TableInfo.Column(
            name = "relay_expiry_sec",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsPartialAssemblies.put("source_neighbor_key", TableInfo.Column(
            name = "source_neighbor_key",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsPartialAssemblies.put("first_seen_wall_ms", TableInfo.Column(
            name = "first_seen_wall_ms",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsPartialAssemblies.put("timeout_at_wall_ms", TableInfo.Column(
            name = "timeout_at_wall_ms",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsPartialAssemblies.put("received_bitmap", TableInfo.Column(
            name = "received_bitmap",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        val _foreignKeysPartialAssemblies: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPartialAssemblies: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPartialAssemblies: TableInfo = TableInfo("partial_assemblies",
            _columnsPartialAssemblies, _foreignKeysPartialAssemblies, _indicesPartialAssemblies)
        val _existingPartialAssemblies: TableInfo = read(connection, "partial_assemblies")
        if (!_infoPartialAssemblies.equals(_existingPartialAssemblies)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |partial_assemblies(com.welvator.app.data.db.PartialAssemblyEntity).
              | Expected:
              |${_infoPartialAssemblies}
              | Found:
              |${_existingPartialAssemblies}
              """.trimMargin())
        }
        // partial_fragments is the first table here with a two-column key, so the key positions
        // below must follow the order in PRIMARY KEY(`msg_id_hex`, `frag_index`).
        val _columnsPartialFragments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPartialFragments.put("msg_id_hex", TableInfo.Column(
            name = "msg_id_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        // Position 2 makes frag_index the second key column. Swapping it with msg_id_hex's
        // position 1 would describe a differently ordered key and fail validation against the
        // stored table.
        _columnsPartialFragments.put("frag_index", TableInfo.Column(
            name = "frag_index",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 2,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsPartialFragments.put("payload_hex", TableInfo.Column(
            name = "payload_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        val _foreignKeysPartialFragments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPartialFragments: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPartialFragments: TableInfo = TableInfo("partial_fragments",
            _columnsPartialFragments, _foreignKeysPartialFragments, _indicesPartialFragments)
        val _existingPartialFragments: TableInfo = read(connection, "partial_fragments")
        if (!_infoPartialFragments.equals(_existingPartialFragments)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |partial_fragments(com.welvator.app.data.db.PartialFragmentEntity).
              | Expected:
              |${_infoPartialFragments}
              | Found:
              |${_existingPartialFragments}
              """.trimMargin())
        }
        // outbound_queue expects twelve columns. Only recipient_x25519_hex and source_peer_hint
        // are allowed to be null, as in the CREATE statement.
        val _columnsOutboundQueue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutboundQueue.put("entry_key_hex", TableInfo.Column(
            name = "entry_key_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsOutboundQueue.put("msg_id_hex", TableInfo.Column(
            name = "msg_id_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsOutboundQueue.put("msg_type", TableInfo.Column(
            name = "msg_type",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        // Nullable in both the SQL and this description, so a queue row can exist without a
        // recipient value.
        _columnsOutboundQueue.put("recipient_x25519_hex", TableInfo.Column(
            name = "recipient_x25519_hex",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsOutboundQueue.put("is_relayed_third_party", TableInfo.Column(
            name = "is_relayed_third_party",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsOutboundQueue.put("source_peer_hint", TableInfo.Column(
            name = "source_peer_hint",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsOutboundQueue.put("created_at_ms", TableInfo.Column(
            name = "created_at_ms",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsOutboundQueue.put("expires_at_ms", TableInfo.Column(
            name = "expires_at_ms",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsOutboundQueue.put("relay_expiry_sec", TableInfo.Column(
            name = "relay_expiry_sec",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsOutboundQueue.put("attempt_count", TableInfo.Column(
            name = "attempt_count",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsOutboundQueue.put("next_retry_at_ms", TableInfo.Column(
            name = "next_retry_at_ms",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsOutboundQueue.put("status", TableInfo.Column(
            name = "status",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        val _foreignKeysOutboundQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutboundQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutboundQueue: TableInfo = TableInfo("outbound_queue", _columnsOutboundQueue,
            _foreignKeysOutboundQueue, _indicesOutboundQueue)
        val _existingOutboundQueue: TableInfo = read(connection, "outbound_queue")
        if (!_infoOutboundQueue.equals(_existingOutboundQueue)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |outbound_queue(com.welvator.app.data.db.QueueEntryEntity).
              | Expected:
              |${_infoOutboundQueue}
              | Found:
              |${_existingOutboundQueue}
              """.trimMargin())
        }
        // queue_fragments expects msg_id_hex as a plain required column; only entry_key_hex and
        // frag_index make up the key.
        val _columnsQueueFragments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQueueFragments.put("entry_key_hex", TableInfo.Column(
            name = "entry_key_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsQueueFragments.put("msg_id_hex", TableInfo.Column(
            name = "msg_id_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        // Position 2 places frag_index after entry_key_hex in the composite key, matching PRIMARY
        // KEY(`entry_key_hex`, `frag_index`).
        _columnsQueueFragments.put("frag_index", TableInfo.Column(
            name = "frag_index",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 2,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsQueueFragments.put("frag_total", TableInfo.Column(
            name = "frag_total",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsQueueFragments.put("frame_hex", TableInfo.Column(
            name = "frame_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        val _foreignKeysQueueFragments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQueueFragments: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQueueFragments: TableInfo = TableInfo("queue_fragments", _columnsQueueFragments,
            _foreignKeysQueueFragments, _indicesQueueFragments)
        val _existingQueueFragments: TableInfo = read(connection, "queue_fragments")
        if (!_infoQueueFragments.equals(_existingQueueFragments)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |queue_fragments(com.welvator.app.data.db.QueueFragmentEntity).
              | Expected:
              |${_infoQueueFragments}
              | Found:
              |${_existingQueueFragments}
              """.trimMargin())
        }
        // seen_cache is checked with the same two-part key layout as partial_fragments, plus a
        // required digest and expiry.
        val _columnsSeenCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeenCache.put("msg_id_hex", TableInfo.Column(
            name = "msg_id_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsSeenCache.put("frag_index", TableInfo.Column(
            name = "frag_index",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 2,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsSeenCache.put("digest_hex", TableInfo.Column(
            name = "digest_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsSeenCache.put("expires_at_wall_ms", TableInfo.Column(
            name = "expires_at_wall_ms",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        val _foreignKeysSeenCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeenCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSeenCache: TableInfo = TableInfo("seen_cache", _columnsSeenCache,
            _foreignKeysSeenCache, _indicesSeenCache)
        val _existingSeenCache: TableInfo = read(connection, "seen_cache")
        if (!_infoSeenCache.equals(_existingSeenCache)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |seen_cache(com.welvator.app.data.db.SeenCacheEntity).
              | Expected:
              |${_infoSeenCache}
              | Found:
              |${_existingSeenCache}
              """.trimMargin())
        }
        // contacts expects nine columns keyed on ed25519_hex alone, with verified_at_ms and
        // previous_key_id_hex as the only nullable ones.
        val _columnsContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContacts.put("ed25519_hex", TableInfo.Column(
            name = "ed25519_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsContacts.put("x25519_hex", TableInfo.Column(
            name = "x25519_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsContacts.put("key_id_hex", TableInfo.Column(
            name = "key_id_hex",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsContacts.put("display_name", TableInfo.Column(
            name = "display_name",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsContacts.put("trust_state", TableInfo.Column(
            name = "trust_state",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsContacts.put("fingerprint", TableInfo.Column(
            name = "fingerprint",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsContacts.put("added_at_ms", TableInfo.Column(
            name = "added_at_ms",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsContacts.put("verified_at_ms", TableInfo.Column(
            name = "verified_at_ms",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsContacts.put("previous_key_id_hex", TableInfo.Column(
            name = "previous_key_id_hex",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts,
            _indicesContacts)
        val _existingContacts: TableInfo = read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |contacts(com.welvator.app.data.db.ContactEntity).
              | Expected:
              |${_infoContacts}
              | Found:
              |${_existingContacts}
              """.trimMargin())
        }
        // app_settings is the last table checked, so a mismatch here is reported only when every
        // earlier table passed.
        val _columnsAppSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppSettings.put("id", TableInfo.Column(
            name = "id",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsAppSettings.put("internet_mode", TableInfo.Column(
            name = "internet_mode",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsAppSettings.put("internet_disclosure_accepted", TableInfo.Column(
            name = "internet_disclosure_accepted",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsAppSettings.put("bridge_opt_in_accepted", TableInfo.Column(
            name = "bridge_opt_in_accepted",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        // auto_off_at_ms is nullable in both places, so a settings row can leave it unset.
        _columnsAppSettings.put("auto_off_at_ms", TableInfo.Column(
            name = "auto_off_at_ms",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsAppSettings.put("nostr_relays_newline", TableInfo.Column(
            name = "nostr_relays_newline",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        _columnsAppSettings.put("local_display_name", TableInfo.Column(
            name = "local_display_name",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
          ))
        val _foreignKeysAppSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppSettings: TableInfo = TableInfo("app_settings", _columnsAppSettings,
            _foreignKeysAppSettings, _indicesAppSettings)
        val _existingAppSettings: TableInfo = read(connection, "app_settings")
        if (!_infoAppSettings.equals(_existingAppSettings)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |app_settings(com.welvator.app.data.db.AppSettingsEntity).
              | Expected:
              |${_infoAppSettings}
              | Found:
              |${_existingAppSettings}
              """.trimMargin())
        }
        // Reached only after all nine tables matched; the null message signals that no failure
        // text is needed.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No full-text shadow tables and no views are declared, so both maps stay empty and the tracker
   * observes just the nine named tables. A table left out of this list would change without
   * notifying observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "messages", "delivered_markers",
        "partial_assemblies", "partial_fragments", "outbound_queue", "queue_fragments", "seen_cache",
        "contacts", "app_settings")
  }

  /**
   * Deletes the rows of the nine tables while keeping their structure. The false argument tells
   * Room that no foreign key constraints need handling, which matches a schema that declares none.
   * room_master_table is not listed, so the stored identity hash survives a clear.
   */
  public override fun clearAllTables() {
    super.performClear(false, "messages", "delivered_markers", "partial_assemblies",
        "partial_fragments", "outbound_queue", "queue_fragments", "seen_cache", "contacts",
        "app_settings")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing, which
   * lets Room check that the required converters were supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QueueDao::class, QueueDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SeenCacheDao::class, SeenCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SettingsDao::class, SettingsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no auto-migration specs are used with this schema.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No automatic migrations exist. Moving an existing database to another schema version depends
   * on migrations supplied elsewhere when the database is built, or on Room's fallback behaviour.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Forces the lazy value on the first call and returns that same MessageDao_Impl on every later
   * call.
   */
  public override fun messageDao(): MessageDao = messageDaoLazy.value

  /**
   * Like messageDao, this returns one shared instance; callers must not expect a fresh DAO per
   * call.
   */
  public override fun queueDao(): QueueDao = queueDaoLazy.value

  public override fun seenCacheDao(): SeenCacheDao = seenCacheDaoLazy.value

  public override fun contactDao(): ContactDao = contactDaoLazy.value

  /**
   * Built on first use and shared afterwards, like the other four accessors.
   */
  public override fun settingsDao(): SettingsDao = settingsDaoLazy.value
}
