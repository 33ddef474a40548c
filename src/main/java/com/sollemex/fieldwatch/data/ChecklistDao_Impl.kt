/*
 * Stores and reads checklist items in the checklist_items table through a RoomDatabase connection.
 * The constructor builds one insert adapter that insertAll reuses for every row. observeAll
 * returns a Flow that re-runs its SELECT whenever the table changes, so a later insertAll or
 * markDone sends a fresh list to collectors. count and markDone each prepare one statement on a
 * connection supplied by performSuspending and close it before returning.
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

@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL"
)
public class ChecklistDao_Impl(
    __db: RoomDatabase,
) : ChecklistDao {
    private val __db: RoomDatabase

    private val __insertAdapterOfChecklistItem: EntityInsertAdapter<ChecklistItem>
    init {
        this.__db = __db
        this.__insertAdapterOfChecklistItem = object : EntityInsertAdapter<ChecklistItem>() {
            // nullif turns an id of 0 into NULL, so SQLite assigns a new rowid. For example, an
            // item with id 0 is always added, while one with id 5 is skipped without error if row
            // 5 exists.
            protected override fun createQuery(): String =
                    "INSERT OR IGNORE INTO `checklist_items` (`id`,`category`,`label`,`lastDone`) VALUES (nullif(?, 0),?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: ChecklistItem) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.category)
                statement.bindText(3, entity.label)
                val _tmpLastDone: String? = entity.lastDone
                if (_tmpLastDone == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpLastDone)
                }
            }
        }
    }

    /**
     * Runs as a write inside one transaction, so the whole list is committed together.
     */
    public override suspend fun insertAll(items: List<ChecklistItem>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfChecklistItem.insert(_connection, items)
    }

    public override fun observeAll(): Flow<List<ChecklistItem>> {
        val _sql: String = "SELECT * FROM checklist_items ORDER BY category, label"
        // The table name passed here is what triggers re-running the block after each change to
        // checklist_items.
        return createFlow(__db, false, arrayOf("checklist_items")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Columns are found by name once per run. A missing column throws instead of
                // reading the wrong field.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
                val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
                val _columnIndexOfLastDone: Int = getColumnIndexOrThrow(_stmt, "lastDone")
                val _result: MutableList<ChecklistItem> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChecklistItem
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpCategory: String
                    _tmpCategory = _stmt.getText(_columnIndexOfCategory)
                    val _tmpLabel: String
                    _tmpLabel = _stmt.getText(_columnIndexOfLabel)
                    val _tmpLastDone: String?
                    if (_stmt.isNull(_columnIndexOfLastDone)) {
                        _tmpLastDone = null
                    } else {
                        _tmpLastDone = _stmt.getText(_columnIndexOfLastDone)
                    }
                    _item = ChecklistItem(_tmpId,_tmpCategory,_tmpLabel,_tmpLastDone)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun count(): Int {
        val _sql: String = "SELECT COUNT(*) FROM checklist_items"
        // Read-only and outside a transaction. COUNT(*) returns one row even on an empty table,
        // and its Long value is narrowed with toInt.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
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

    /**
     * date fills the first placeholder and id fills the second. An id with no matching row changes
     * nothing and raises no error.
     */
    public override suspend fun markDone(id: Long, date: String): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "UPDATE checklist_items SET lastDone = ? WHERE id = ?"
        _connection.prepare(_sql).use { _stmt ->
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, date)
            _argIndex = 2
            _stmt.bindLong(_argIndex, id)
            _stmt.step()
        }
    }

    public companion object {
        /**
         * Every ChecklistItem field is a Long or a String, so no type converters are needed.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
