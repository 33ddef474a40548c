/*
 * Implements SafeStartEntryDao on Room for the safe_start_entries table. observeAll returns a Flow
 * of all entries newest first that Room re-queries whenever the table changes, insert binds an
 * entry's six fields and returns the new row id, and delete removes one row by id.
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

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class SafeStartEntryDao_Impl(
  __db: RoomDatabase,
) : SafeStartEntryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSafeStartEntry: EntityInsertAdapter<SafeStartEntry>
  init {
    this.__db = __db
    this.__insertAdapterOfSafeStartEntry = object : EntityInsertAdapter<SafeStartEntry>() {
      // nullif(?, 0) turns the default id of 0 into NULL, so SQLite assigns a new rowid.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `safe_start_entries` (`id`,`label`,`returnDepartureMinutesOfDay`,`sessionLengthMinutes`,`bufferMinutes`,`timestampMillis`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SafeStartEntry) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.label)
        statement.bindLong(3, entity.returnDepartureMinutesOfDay.toLong())
        statement.bindLong(4, entity.sessionLengthMinutes.toLong())
        statement.bindLong(5, entity.bufferMinutes.toLong())
        statement.bindLong(6, entity.timestampMillis)
      }
    }
  }

  public override fun observeAll(): Flow<List<SafeStartEntry>> {
    val _sql: String = "SELECT * FROM safe_start_entries ORDER BY timestampMillis DESC"
    return createFlow(__db, false, arrayOf("safe_start_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfReturnDepartureMinutesOfDay: Int = getColumnIndexOrThrow(_stmt,
            "returnDepartureMinutesOfDay")
        val _columnIndexOfSessionLengthMinutes: Int = getColumnIndexOrThrow(_stmt,
            "sessionLengthMinutes")
        val _columnIndexOfBufferMinutes: Int = getColumnIndexOrThrow(_stmt, "bufferMinutes")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _result: MutableList<SafeStartEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: SafeStartEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpReturnDepartureMinutesOfDay: Int
          _tmpReturnDepartureMinutesOfDay =
              _stmt.getLong(_columnIndexOfReturnDepartureMinutesOfDay).toInt()
          val _tmpSessionLengthMinutes: Int
          _tmpSessionLengthMinutes = _stmt.getLong(_columnIndexOfSessionLengthMinutes).toInt()
          val _tmpBufferMinutes: Int
          _tmpBufferMinutes = _stmt.getLong(_columnIndexOfBufferMinutes).toInt()
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          _item =
              SafeStartEntry(_tmpId,_tmpLabel,_tmpReturnDepartureMinutesOfDay,_tmpSessionLengthMinutes,_tmpBufferMinutes,_tmpTimestampMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write inside a transaction and returns the row id of the inserted entry.
   */
  public override suspend fun insert(entry: SafeStartEntry): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfSafeStartEntry.insertAndReturnId(_connection, entry)
    _result
  }

  public override suspend fun delete(id: Long): Unit {
    // An id with no row deletes nothing and raises no error.
    val _sql: String = "DELETE FROM safe_start_entries WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
