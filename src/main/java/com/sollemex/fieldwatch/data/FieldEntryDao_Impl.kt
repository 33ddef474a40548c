/*
 * Implements FieldEntryDao on Room for the field_entries table. Two statement adapters bind a
 * FieldEntry's ten fields for insert and update. Writes run through performSuspending as write
 * transactions, and reads map each result row back into a FieldEntry by column name. observeAll
 * returns a Flow that Room re-queries whenever field_entries changes, so writes made here reach
 * its collectors. Every statement prepared here is closed in a finally block, so a failed bind or
 * read does not leave it open.
 */
package com.sollemex.fieldwatch.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class FieldEntryDao_Impl(
  __db: RoomDatabase,
) : FieldEntryDao {
  /**
   * Database every call uses; it is set once in init from the constructor argument and never
   * reassigned.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  private val __insertAdapterOfFieldEntry: EntityInsertAdapter<FieldEntry> = object :
      EntityInsertAdapter<FieldEntry>() {
    // nullif(?, 0) turns an id of 0 into NULL, so SQLite picks a fresh rowid. An entry with id 0
    // gets the next key, while id 42 is stored as 42; if that id already exists, OR IGNORE skips
    // the row and the call returns -1.
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `field_entries` (`id`,`kind`,`category`,`title`,`detail`,`contact`,`accessNotes`,`checkedDate`,`completed`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: FieldEntry) {
      // Bind positions must follow the column list in createQuery; reordering either side shifts
      // values into the wrong columns.
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.kind)
      statement.bindText(3, entity.category)
      statement.bindText(4, entity.title)
      statement.bindText(5, entity.detail)
      statement.bindText(6, entity.contact)
      statement.bindText(7, entity.accessNotes)
      statement.bindText(8, entity.checkedDate)
      // SQLite has no boolean type, so completed is stored as 1 or 0.
      val _tmp: Int = if (entity.completed) 1 else 0
      statement.bindLong(9, _tmp.toLong())
      statement.bindLong(10, entity.updatedAt)
    }
  }

  private val __updateAdapterOfFieldEntry: EntityDeleteOrUpdateAdapter<FieldEntry> = object :
      EntityDeleteOrUpdateAdapter<FieldEntry>() {
    // The id is bound both as the new value and in WHERE, so only the row whose key equals
    // entity.id is rewritten; if no such row exists, nothing changes and no error is raised.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `field_entries` SET `id` = ?,`kind` = ?,`category` = ?,`title` = ?,`detail` = ?,`contact` = ?,`accessNotes` = ?,`checkedDate` = ?,`completed` = ?,`updatedAt` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: FieldEntry) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.kind)
      statement.bindText(3, entity.category)
      statement.bindText(4, entity.title)
      statement.bindText(5, entity.detail)
      statement.bindText(6, entity.contact)
      statement.bindText(7, entity.accessNotes)
      statement.bindText(8, entity.checkedDate)
      val _tmp: Int = if (entity.completed) 1 else 0
      statement.bindLong(9, _tmp.toLong())
      statement.bindLong(10, entity.updatedAt)
      // Position 11 feeds the WHERE clause, not a column value.
      statement.bindLong(11, entity.id)
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction. It returns the row id SQLite assigned,
   * or the supplied id when it was nonzero.
   */
  public override suspend fun insert(entry: FieldEntry): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfFieldEntry.insertAndReturnId(_connection, entry)
    _result
  }

  /**
   * The row count from handle is not returned, so callers see the same result whether or not a row
   * matched.
   */
  public override suspend fun update(entry: FieldEntry): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfFieldEntry.handle(_connection, entry)
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun savePersonal(entry: FieldEntry): Unit =
      performInTransactionSuspending(__db) {
    // If the default body throws, the whole transaction rolls back, so none of its writes persist.
    super@FieldEntryDao_Impl.savePersonal(entry)
  }

  public override fun observeAll(): Flow<List<FieldEntry>> {
    // Grouped by kind, then category; within a group the newest updatedAt comes first.
    val _sql: String = "SELECT * FROM field_entries ORDER BY kind ASC, category ASC, updatedAt DESC"
    // The table list tells Room which invalidations re-run this block. A write to field_entries
    // makes the Flow emit a fresh list; writes to other tables do not.
    return createFlow(__db, false, arrayOf("field_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once before the loop, so the column order of SELECT * does
        // not matter; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _columnIndexOfContact: Int = getColumnIndexOrThrow(_stmt, "contact")
        val _columnIndexOfAccessNotes: Int = getColumnIndexOrThrow(_stmt, "accessNotes")
        val _columnIndexOfCheckedDate: Int = getColumnIndexOrThrow(_stmt, "checkedDate")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FieldEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: FieldEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          // Text values go into non-null Strings, so every text column is expected to hold a value
          // in each row.
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          val _tmpContact: String
          _tmpContact = _stmt.getText(_columnIndexOfContact)
          val _tmpAccessNotes: String
          _tmpAccessNotes = _stmt.getText(_columnIndexOfAccessNotes)
          val _tmpCheckedDate: String
          _tmpCheckedDate = _stmt.getText(_columnIndexOfCheckedDate)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          // Any nonzero value reads as true, not only 1.
          _tmpCompleted = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              FieldEntry(_tmpId,_tmpKind,_tmpCategory,_tmpTitle,_tmpDetail,_tmpContact,_tmpAccessNotes,_tmpCheckedDate,_tmpCompleted,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs on both success and exception, so the statement is always released.
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<FieldEntry> {
    // Oldest first by id, unlike the recency order of observeAll; an empty table yields an empty
    // list.
    val _sql: String = "SELECT * FROM field_entries ORDER BY id"
    // A single SELECT, so it runs read-only and outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _columnIndexOfContact: Int = getColumnIndexOrThrow(_stmt, "contact")
        val _columnIndexOfAccessNotes: Int = getColumnIndexOrThrow(_stmt, "accessNotes")
        val _columnIndexOfCheckedDate: Int = getColumnIndexOrThrow(_stmt, "checkedDate")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FieldEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: FieldEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          val _tmpContact: String
          _tmpContact = _stmt.getText(_columnIndexOfContact)
          val _tmpAccessNotes: String
          _tmpAccessNotes = _stmt.getText(_columnIndexOfAccessNotes)
          val _tmpCheckedDate: String
          _tmpCheckedDate = _stmt.getText(_columnIndexOfCheckedDate)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              FieldEntry(_tmpId,_tmpKind,_tmpCategory,_tmpTitle,_tmpDetail,_tmpContact,_tmpAccessNotes,_tmpCheckedDate,_tmpCompleted,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findPersonal(
    kind: String,
    category: String,
    title: String,
  ): FieldEntry? {
    // Requires an exact match on all three columns; under SQLite's default collation, = is
    // case-sensitive. With ORDER BY id and LIMIT 1, the lowest id wins when several rows match.
    val _sql: String = "SELECT * FROM field_entries WHERE kind = ? AND category = ? AND title = ? ORDER BY id LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions 1 to 3 follow the order of the ? placeholders in the query.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindText(_argIndex, category)
        _argIndex = 3
        _stmt.bindText(_argIndex, title)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _columnIndexOfContact: Int = getColumnIndexOrThrow(_stmt, "contact")
        val _columnIndexOfAccessNotes: Int = getColumnIndexOrThrow(_stmt, "accessNotes")
        val _columnIndexOfCheckedDate: Int = getColumnIndexOrThrow(_stmt, "checkedDate")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: FieldEntry?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          val _tmpContact: String
          _tmpContact = _stmt.getText(_columnIndexOfContact)
          val _tmpAccessNotes: String
          _tmpAccessNotes = _stmt.getText(_columnIndexOfAccessNotes)
          val _tmpCheckedDate: String
          _tmpCheckedDate = _stmt.getText(_columnIndexOfCheckedDate)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              FieldEntry(_tmpId,_tmpKind,_tmpCategory,_tmpTitle,_tmpDetail,_tmpContact,_tmpAccessNotes,_tmpCheckedDate,_tmpCompleted,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: Long): Unit {
    // Deletes by key alone; an id with no row deletes nothing and raises no error.
    val _sql: String = "DELETE FROM field_entries WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A single step executes the DELETE; it returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every FieldEntry field maps straight to a SQLite integer or text column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
