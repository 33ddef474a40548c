/*
 * Implements IncidentDao on Room for the incidents table. An insert adapter and two
 * delete-or-update adapters bind an Incident's seven fields; needsFollowUp is stored as 1 or 0.
 * Writes run through performSuspending as write transactions, reads map each row back into an
 * Incident by column name, and observeAll returns a Flow that Room re-queries whenever incidents
 * changes. Every statement prepared here is closed in a finally block.
 */
package com.sollemex.fieldwatch.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class IncidentDao_Impl(
  __db: RoomDatabase,
) : IncidentDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfIncident: EntityInsertAdapter<Incident>

  private val __deleteAdapterOfIncident: EntityDeleteOrUpdateAdapter<Incident>

  private val __updateAdapterOfIncident: EntityDeleteOrUpdateAdapter<Incident>
  init {
    this.__db = __db
    this.__insertAdapterOfIncident = object : EntityInsertAdapter<Incident>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid; a duplicate nonzero
      // id makes OR ABORT fail the insert.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `incidents` (`id`,`date`,`platform`,`handle`,`description`,`evidenceLocation`,`needsFollowUp`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Incident) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.date)
        statement.bindText(3, entity.platform)
        statement.bindText(4, entity.handle)
        statement.bindText(5, entity.description)
        statement.bindText(6, entity.evidenceLocation)
        // SQLite has no boolean type, so needsFollowUp is stored as 1 or 0.
        val _tmp: Int = if (entity.needsFollowUp) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
    this.__deleteAdapterOfIncident = object : EntityDeleteOrUpdateAdapter<Incident>() {
      // Deletes by key alone; the other fields of the passed incident are not compared.
      protected override fun createQuery(): String = "DELETE FROM `incidents` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Incident) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfIncident = object : EntityDeleteOrUpdateAdapter<Incident>() {
      // Rewrites the row whose key equals entity.id; with no such row nothing changes.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `incidents` SET `id` = ?,`date` = ?,`platform` = ?,`handle` = ?,`description` = ?,`evidenceLocation` = ?,`needsFollowUp` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Incident) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.date)
        statement.bindText(3, entity.platform)
        statement.bindText(4, entity.handle)
        statement.bindText(5, entity.description)
        statement.bindText(6, entity.evidenceLocation)
        val _tmp: Int = if (entity.needsFollowUp) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        // Position 8 feeds the WHERE clause, not a column value.
        statement.bindLong(8, entity.id)
      }
    }
  }

  /**
   * Runs as a write inside a transaction and returns the row id SQLite assigned, or the supplied id
   * when it was nonzero.
   */
  public override suspend fun insert(incident: Incident): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfIncident.insertAndReturnId(_connection, incident)
    _result
  }

  public override suspend fun update(incident: Incident): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfIncident.handle(_connection, incident)
  }

  public override suspend fun delete(incident: Incident): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfIncident.handle(_connection, incident)
  }

  public override fun observeAll(): Flow<List<Incident>> {
    val _sql: String = "SELECT * FROM incidents ORDER BY date DESC, id DESC"
    // A write to incidents makes the Flow emit a fresh list; writes to other tables do not.
    return createFlow(__db, false, arrayOf("incidents")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readIncidents(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listByPlatform(platform: String): List<Incident> {
    val _sql: String = "SELECT * FROM incidents WHERE platform = ? ORDER BY date DESC, id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, platform)
        readIncidents(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countByPlatformAndHandle(platform: String, handle: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM incidents WHERE platform = ? AND handle = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, platform)
        _argIndex = 2
        _stmt.bindText(_argIndex, handle)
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

  public override suspend fun countWithText(marker: String): Int {
    // :marker appears three times in the query, so the same value fills all three placeholders.
    val _sql: String =
        "SELECT COUNT(*) FROM incidents WHERE date LIKE ? OR evidenceLocation LIKE ? OR description LIKE ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, marker)
        _argIndex = 2
        _stmt.bindText(_argIndex, marker)
        _argIndex = 3
        _stmt.bindText(_argIndex, marker)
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

  public override suspend fun latestByPlatform(platform: String): Incident? {
    val _sql: String =
        "SELECT * FROM incidents WHERE platform = ? ORDER BY date DESC, id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, platform)
        // LIMIT 1 yields at most one row; no row gives null.
        readIncidents(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Steps [_stmt] to the end and maps each row into an Incident, looking columns up by name once
   * before the loop; a missing column throws.
   */
  private fun readIncidents(_stmt: SQLiteStatement): List<Incident> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
    val _columnIndexOfPlatform: Int = getColumnIndexOrThrow(_stmt, "platform")
    val _columnIndexOfHandle: Int = getColumnIndexOrThrow(_stmt, "handle")
    val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
    val _columnIndexOfEvidenceLocation: Int = getColumnIndexOrThrow(_stmt, "evidenceLocation")
    val _columnIndexOfNeedsFollowUp: Int = getColumnIndexOrThrow(_stmt, "needsFollowUp")
    val _result: MutableList<Incident> = mutableListOf()
    while (_stmt.step()) {
      val _item: Incident
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpDate: String
      _tmpDate = _stmt.getText(_columnIndexOfDate)
      val _tmpPlatform: String
      _tmpPlatform = _stmt.getText(_columnIndexOfPlatform)
      val _tmpHandle: String
      _tmpHandle = _stmt.getText(_columnIndexOfHandle)
      val _tmpDescription: String
      _tmpDescription = _stmt.getText(_columnIndexOfDescription)
      val _tmpEvidenceLocation: String
      _tmpEvidenceLocation = _stmt.getText(_columnIndexOfEvidenceLocation)
      val _tmpNeedsFollowUp: Boolean
      val _tmp: Int
      _tmp = _stmt.getLong(_columnIndexOfNeedsFollowUp).toInt()
      // Any nonzero value reads as true.
      _tmpNeedsFollowUp = _tmp != 0
      _item =
          Incident(_tmpId,_tmpDate,_tmpPlatform,_tmpHandle,_tmpDescription,_tmpEvidenceLocation,_tmpNeedsFollowUp)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * Every Incident field maps straight to a SQLite integer or text column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
