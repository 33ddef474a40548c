/*
 * Implements the access-event DAO against a Room database. A prepared insert adapter binds each
 * event's fields into an INSERT statement, and a query flow reads every row back into AccessEvent
 * objects. The database and adapter are set once in init and shared by both methods. observeAll is
 * tied to the access_events table, so Room reruns it after writes.
 */
package com.sollemex.fieldwatch.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AccessEventDao_Impl(
  __db: RoomDatabase,
) : AccessEventDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAccessEvent: EntityInsertAdapter<AccessEvent>
  init {
    this.__db = __db
    this.__insertAdapterOfAccessEvent = object : EntityInsertAdapter<AccessEvent>() {
      // nullif(?, 0) turns the default id of 0 into NULL, so SQLite assigns a new rowid. Any other
      // id is inserted as given, and with OR ABORT a duplicate id makes the insert fail.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `access_events` (`id`,`type`,`timestampMillis`,`count`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AccessEvent) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.type)
        statement.bindLong(3, entity.timestampMillis)
        statement.bindLong(4, entity.count.toLong())
      }
    }
  }

  /**
   * Runs as a write, not read-only, inside a transaction, and returns the row id of the inserted
   * event.
   */
  public override suspend fun insert(event: AccessEvent): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfAccessEvent.insertAndReturnId(_connection, event)
    _result
  }

  public override fun observeAll(): Flow<List<AccessEvent>> {
    val _sql: String = "SELECT * FROM access_events ORDER BY timestampMillis DESC"
    return createFlow(__db, false, arrayOf("access_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are looked up by name once before stepping, and the lookup throws if a
        // column is absent.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _result: MutableList<AccessEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: AccessEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          val _tmpCount: Int
          // The count column is read as a long and narrowed back to Int.
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = AccessEvent(_tmpId,_tmpType,_tmpTimestampMillis,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        // Closes the statement even if reading a row throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
