/*
 * Reads and writes field_entries. savePersonal matches entries by kind, category and title rather
 * than by id.
 */
package com.sollemex.fieldwatch.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FieldEntryDao {
    @Query("SELECT * FROM field_entries ORDER BY kind ASC, category ASC, updatedAt DESC")
    fun observeAll(): Flow<List<FieldEntry>>

    @Query("SELECT * FROM field_entries")
    suspend fun getAll(): List<FieldEntry>

    /**
     * On an id conflict, the existing row is left unchanged and the call returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entry: FieldEntry): Long

    @Update
    suspend fun update(entry: FieldEntry)

    @Query("DELETE FROM field_entries WHERE id = :id")
    suspend fun delete(id: Long)

    @Query(
        "SELECT * FROM field_entries " +
            "WHERE kind = :kind AND category = :category AND title = :title LIMIT 1",
    )
    suspend fun findPersonal(kind: String, category: String, title: String): FieldEntry?

    // Inserts a new personal entry or updates the existing one with the same kind, category and title.
    suspend fun savePersonal(entry: FieldEntry) {
        // Any kind other than NEED or OUTING throws IllegalArgumentException before any query
        // runs.
        require(entry.kind == "NEED" || entry.kind == "OUTING")
        val existing = findPersonal(entry.kind, entry.category, entry.title)
        // The caller's id is always replaced. An id of 0 forces a new key, and the found row's id
        // makes update overwrite that row.
        if (existing == null) insert(entry.copy(id = 0)) else update(entry.copy(id = existing.id))
    }
}
