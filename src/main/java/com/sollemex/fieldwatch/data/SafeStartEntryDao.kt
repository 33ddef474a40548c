/*
 * Room access to safe_start_entries: observeAll emits the list newest-first and emits again when
 * the table changes, insert returns the new row id, and delete removes by id.
 */
package com.sollemex.fieldwatch.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SafeStartEntryDao {
    @Query("SELECT * FROM safe_start_entries ORDER BY timestampMillis DESC")
    fun observeAll(): Flow<List<SafeStartEntry>>

    @Insert
    suspend fun insert(entry: SafeStartEntry): Long

    @Query("DELETE FROM safe_start_entries WHERE id = :id")
    suspend fun delete(id: Long)
}
