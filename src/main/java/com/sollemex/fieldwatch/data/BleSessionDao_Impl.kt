/*
 * Implements BleSessionDao on Room for the ble_sessions table. insertAll binds each session
 * through one prepared insert adapter inside a single write transaction, getAll reads every row
 * newest first, and purgeOlderThan deletes rows stamped strictly before a cutoff.
 */
package com.sollemex.fieldwatch.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class BleSessionDao_Impl(
  __db: RoomDatabase,
) : BleSessionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfBleSession: EntityInsertAdapter<BleSession>
  init {
    this.__db = __db
    this.__insertAdapterOfBleSession = object : EntityInsertAdapter<BleSession>() {
      // nullif(?, 0) turns the default id of 0 into NULL, so SQLite assigns a new rowid.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `ble_sessions` (`id`,`label`,`stableKeyHex`,`timestampMillis`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BleSession) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.label)
        statement.bindText(3, entity.stableKeyHex)
        statement.bindLong(4, entity.timestampMillis)
      }
    }
  }

  /**
   * Runs as a write inside one transaction, so the whole list is committed together.
   */
  public override suspend fun insertAll(sessions: List<BleSession>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfBleSession.insert(_connection, sessions)
  }

  public override suspend fun getAll(): List<BleSession> {
    val _sql: String = "SELECT * FROM ble_sessions ORDER BY timestampMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfStableKeyHex: Int = getColumnIndexOrThrow(_stmt, "stableKeyHex")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        val _result: MutableList<BleSession> = mutableListOf()
        while (_stmt.step()) {
          val _item: BleSession
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpStableKeyHex: String
          _tmpStableKeyHex = _stmt.getText(_columnIndexOfStableKeyHex)
          val _tmpTimestampMillis: Long
          _tmpTimestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis)
          _item = BleSession(_tmpId,_tmpLabel,_tmpStableKeyHex,_tmpTimestampMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun purgeOlderThan(cutoffMillis: Long): Unit {
    // Strictly older: a row stamped exactly at the cutoff is kept.
    val _sql: String = "DELETE FROM ble_sessions WHERE timestampMillis < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoffMillis)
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
