/*
 * Defines the app's Room database with six tables: checklist items, incidents, access events, BLE
 * sessions, safe-start entries and field entries. Each table has a DAO that is built on first
 * request. When Room opens the file it calls createOpenDelegate: createAllTables builds the schema
 * on a new database, onPreMigrate and onPostMigrate wrap any migration, onValidateSchema compares
 * each live table with its expected shape, and onOpen starts change tracking. The same six table
 * names appear in createAllTables, dropAllTables, onValidateSchema, the invalidation tracker and
 * clearAllTables. A table added to one of these must be added to all of them.
 */
package com.sollemex.fieldwatch.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first access and then reused, and every instance is given this database.
   * Kotlin's default lazy mode is synchronized, so two threads asking at once still get a single
   * instance.
   */
  private val _checklistDao: Lazy<ChecklistDao> = lazy {
    ChecklistDao_Impl(this)
  }

  private val _incidentDao: Lazy<IncidentDao> = lazy {
    IncidentDao_Impl(this)
  }

  private val _accessEventDao: Lazy<AccessEventDao> = lazy {
    AccessEventDao_Impl(this)
  }

  private val _bleSessionDao: Lazy<BleSessionDao> = lazy {
    BleSessionDao_Impl(this)
  }

  private val _safeStartEntryDao: Lazy<SafeStartEntryDao> = lazy {
    SafeStartEntryDao_Impl(this)
  }

  private val _fieldEntryDao: Lazy<FieldEntryDao> = lazy {
    FieldEntryDao_Impl(this)
  }

  /**
   * Room calls this to get the callbacks it uses while opening the database. Besides version 5,
   * the delegate carries two hash strings, and createAllTables writes the first of them into
   * room_master_table.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
        "996908b8690aa8c999af4d90207ddd31", "bbff8c679a8075b590c450e8bf683343") {
      // Runs when Room creates a new database file. Because every statement uses IF NOT EXISTS, a
      // table that already exists is left unchanged even if its columns differ from these
      // definitions.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every table has an auto-increment INTEGER id, so an entity inserted with id 0, the
        // default in BleSession, gets its id assigned by SQLite. lastDone is the only nullable
        // column in this schema, and ChecklistDao.markDone sets it to a date string.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `checklist_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `category` TEXT NOT NULL, `label` TEXT NOT NULL, `lastDone` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `incidents` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` TEXT NOT NULL, `platform` TEXT NOT NULL, `handle` TEXT NOT NULL, `description` TEXT NOT NULL, `evidenceLocation` TEXT NOT NULL, `needsFollowUp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `access_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `timestampMillis` INTEGER NOT NULL, `count` INTEGER NOT NULL)")
        // No index is declared on timestampMillis, so both the ordered read and the cutoff delete
        // in BleSessionDao scan the whole table. stableKeyHex has no uniqueness rule, so the same
        // key can appear in many rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ble_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `label` TEXT NOT NULL, `stableKeyHex` TEXT NOT NULL, `timestampMillis` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `safe_start_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `label` TEXT NOT NULL, `returnDepartureMinutesOfDay` INTEGER NOT NULL, `sessionLengthMinutes` INTEGER NOT NULL, `bufferMinutes` INTEGER NOT NULL, `timestampMillis` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `field_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kind` TEXT NOT NULL, `category` TEXT NOT NULL, `title` TEXT NOT NULL, `detail` TEXT NOT NULL, `contact` TEXT NOT NULL, `accessNotes` TEXT NOT NULL, `checkedDate` TEXT NOT NULL, `completed` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        // Room reads the hash stored in room_master_table on later opens to check that the file
        // still matches this schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row for id 42, so running this again overwrites the
        // stored hash instead of failing on the primary key. The value must equal the first string
        // passed to RoomOpenDelegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '996908b8690aa8c999af4d90207ddd31')")
      }

      // Drops only the six data tables and leaves room_master_table in place. After a destructive
      // reset, Room rebuilds the schema through createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `checklist_items`")
        connection.execSQL("DROP TABLE IF EXISTS `incidents`")
        connection.execSQL("DROP TABLE IF EXISTS `access_events`")
        connection.execSQL("DROP TABLE IF EXISTS `ble_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `safe_start_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `field_entries`")
      }

      // Nothing runs after creation, so every table starts empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts the invalidation tracker on this connection. This is what lets Flow queries such
        // as ChecklistDao.observeAll emit again after writes to their tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before a migration runs. This schema has no FTS
        // tables, and the shadow-table map in createInvalidationTracker is empty.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in creation order and returns at the first mismatch. The failure
      // therefore names only one table even when several differ, and Room treats a false result as
      // a fatal open error.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsChecklistItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments begin with name, SQL type, NOT NULL flag and primary-key position. id
        // is key position 1, and every other column is 0, meaning it is not part of the key.
        _columnsChecklistItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsChecklistItems.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            1))
        _columnsChecklistItems.put("label", TableInfo.Column("label", "TEXT", true, 0, null, 1))
        // lastDone is the one column passed false for NOT NULL, which matches its nullable
        // definition in createAllTables.
        _columnsChecklistItems.put("lastDone", TableInfo.Column("lastDone", "TEXT", false, 0, null,
            1))
        // No foreign keys or indices are expected for this table, and the same holds for the other
        // five.
        val _foreignKeysChecklistItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChecklistItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChecklistItems: TableInfo = TableInfo("checklist_items", _columnsChecklistItems,
            _foreignKeysChecklistItems, _indicesChecklistItems)
        // read loads the live table's structure from SQLite. Expected columns are held in a map
        // keyed by name, so the order of columns in the file does not affect the comparison.
        val _existingChecklistItems: TableInfo = read(connection, "checklist_items")
        if (!_infoChecklistItems.equals(_existingChecklistItems)) {
          // The message starts with the table name and its entity class, then gives the expected
          // and found descriptions. This lets a developer see which column differs.
          return RoomOpenDelegate.ValidationResult(false, """
              |checklist_items(com.sollemex.fieldwatch.data.ChecklistItem).
              | Expected:
              |""".trimMargin() + _infoChecklistItems + """
              |
              | Found:
              |""".trimMargin() + _existingChecklistItems)
        }
        // The same build, read and compare steps repeat for each remaining table, each with its
        // own locals.
        val _columnsIncidents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsIncidents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsIncidents.put("date", TableInfo.Column("date", "TEXT", true, 0, null, 1))
        _columnsIncidents.put("platform", TableInfo.Column("platform", "TEXT", true, 0, null, 1))
        _columnsIncidents.put("handle", TableInfo.Column("handle", "TEXT", true, 0, null, 1))
        _columnsIncidents.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            1))
        _columnsIncidents.put("evidenceLocation", TableInfo.Column("evidenceLocation", "TEXT", true,
            0, null, 1))
        _columnsIncidents.put("needsFollowUp", TableInfo.Column("needsFollowUp", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysIncidents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIncidents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIncidents: TableInfo = TableInfo("incidents", _columnsIncidents,
            _foreignKeysIncidents, _indicesIncidents)
        val _existingIncidents: TableInfo = read(connection, "incidents")
        if (!_infoIncidents.equals(_existingIncidents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |incidents(com.sollemex.fieldwatch.data.Incident).
              | Expected:
              |""".trimMargin() + _infoIncidents + """
              |
              | Found:
              |""".trimMargin() + _existingIncidents)
        }
        val _columnsAccessEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAccessEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsAccessEvents.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsAccessEvents.put("timestampMillis", TableInfo.Column("timestampMillis", "INTEGER",
            true, 0, null, 1))
        _columnsAccessEvents.put("count", TableInfo.Column("count", "INTEGER", true, 0, null, 1))
        val _foreignKeysAccessEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAccessEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAccessEvents: TableInfo = TableInfo("access_events", _columnsAccessEvents,
            _foreignKeysAccessEvents, _indicesAccessEvents)
        val _existingAccessEvents: TableInfo = read(connection, "access_events")
        if (!_infoAccessEvents.equals(_existingAccessEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |access_events(com.sollemex.fieldwatch.data.AccessEvent).
              | Expected:
              |""".trimMargin() + _infoAccessEvents + """
              |
              | Found:
              |""".trimMargin() + _existingAccessEvents)
        }
        // stableKeyHex is expected as NOT NULL TEXT with no index, matching the CREATE statement.
        val _columnsBleSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBleSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsBleSessions.put("label", TableInfo.Column("label", "TEXT", true, 0, null, 1))
        _columnsBleSessions.put("stableKeyHex", TableInfo.Column("stableKeyHex", "TEXT", true, 0,
            null, 1))
        _columnsBleSessions.put("timestampMillis", TableInfo.Column("timestampMillis", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysBleSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBleSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBleSessions: TableInfo = TableInfo("ble_sessions", _columnsBleSessions,
            _foreignKeysBleSessions, _indicesBleSessions)
        val _existingBleSessions: TableInfo = read(connection, "ble_sessions")
        if (!_infoBleSessions.equals(_existingBleSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ble_sessions(com.sollemex.fieldwatch.data.BleSession).
              | Expected:
              |""".trimMargin() + _infoBleSessions + """
              |
              | Found:
              |""".trimMargin() + _existingBleSessions)
        }
        val _columnsSafeStartEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSafeStartEntries.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsSafeStartEntries.put("label", TableInfo.Column("label", "TEXT", true, 0, null, 1))
        _columnsSafeStartEntries.put("returnDepartureMinutesOfDay",
            TableInfo.Column("returnDepartureMinutesOfDay", "INTEGER", true, 0, null, 1))
        _columnsSafeStartEntries.put("sessionLengthMinutes",
            TableInfo.Column("sessionLengthMinutes", "INTEGER", true, 0, null, 1))
        _columnsSafeStartEntries.put("bufferMinutes", TableInfo.Column("bufferMinutes", "INTEGER",
            true, 0, null, 1))
        _columnsSafeStartEntries.put("timestampMillis", TableInfo.Column("timestampMillis",
            "INTEGER", true, 0, null, 1))
        val _foreignKeysSafeStartEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSafeStartEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSafeStartEntries: TableInfo = TableInfo("safe_start_entries",
            _columnsSafeStartEntries, _foreignKeysSafeStartEntries, _indicesSafeStartEntries)
        val _existingSafeStartEntries: TableInfo = read(connection, "safe_start_entries")
        if (!_infoSafeStartEntries.equals(_existingSafeStartEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |safe_start_entries(com.sollemex.fieldwatch.data.SafeStartEntry).
              | Expected:
              |""".trimMargin() + _infoSafeStartEntries + """
              |
              | Found:
              |""".trimMargin() + _existingSafeStartEntries)
        }
        // Every column of field_entries is NOT NULL, so SQLite rejects an insert that leaves any
        // of them null.
        val _columnsFieldEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFieldEntries.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsFieldEntries.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsFieldEntries.put("category", TableInfo.Column("category", "TEXT", true, 0, null, 1))
        _columnsFieldEntries.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsFieldEntries.put("detail", TableInfo.Column("detail", "TEXT", true, 0, null, 1))
        _columnsFieldEntries.put("contact", TableInfo.Column("contact", "TEXT", true, 0, null, 1))
        _columnsFieldEntries.put("accessNotes", TableInfo.Column("accessNotes", "TEXT", true, 0,
            null, 1))
        _columnsFieldEntries.put("checkedDate", TableInfo.Column("checkedDate", "TEXT", true, 0,
            null, 1))
        _columnsFieldEntries.put("completed", TableInfo.Column("completed", "INTEGER", true, 0,
            null, 1))
        _columnsFieldEntries.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysFieldEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFieldEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFieldEntries: TableInfo = TableInfo("field_entries", _columnsFieldEntries,
            _foreignKeysFieldEntries, _indicesFieldEntries)
        val _existingFieldEntries: TableInfo = read(connection, "field_entries")
        if (!_infoFieldEntries.equals(_existingFieldEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |field_entries(com.sollemex.fieldwatch.data.FieldEntry).
              | Expected:
              |""".trimMargin() + _infoFieldEntries + """
              |
              | Found:
              |""".trimMargin() + _existingFieldEntries)
        }
        // Reached only when all six tables match their expected shape.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Watches writes to all six tables. The empty shadow-table and view maps mean there are no FTS
   * tables or views to map back to base tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "checklist_items", "incidents",
        "access_events", "ble_sessions", "safe_start_entries", "field_entries")
  }

  /**
   * Deletes all rows from the six tables but keeps the tables themselves. The false argument tells
   * Room there are no foreign keys to handle, which matches the empty foreign-key sets in
   * onValidateSchema.
   */
  public override fun clearAllTables() {
    super.performClear(false, "checklist_items", "incidents", "access_events", "ble_sessions",
        "safe_start_entries", "field_entries")
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation needs. Room uses this
   * to check that the required converters are supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ChecklistDao::class, ChecklistDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(IncidentDao::class, IncidentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AccessEventDao::class, AccessEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BleSessionDao::class, BleSessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SafeStartEntryDao::class, SafeStartEntryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FieldEntryDao::class, FieldEntryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No automatic migrations are declared, so both this set and the list below are empty. Moving a
   * stored database from a lower schema number to 5 needs a manual Migration or a destructive
   * fallback set up when the database is built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the same lazily built DAO on every call.
   */
  public override fun checklistDao(): ChecklistDao = _checklistDao.value

  public override fun incidentDao(): IncidentDao = _incidentDao.value

  public override fun accessEventDao(): AccessEventDao = _accessEventDao.value

  public override fun bleSessionDao(): BleSessionDao = _bleSessionDao.value

  public override fun safeStartEntryDao(): SafeStartEntryDao = _safeStartEntryDao.value

  public override fun fieldEntryDao(): FieldEntryDao = _fieldEntryDao.value
}
