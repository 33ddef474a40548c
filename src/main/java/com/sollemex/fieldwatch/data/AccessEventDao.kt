/*
 * Writes access events and streams them newest first, re-emitting whenever the access_events table
 * changes.
 */
package com.sollemex.fieldwatch.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AccessEventDao {
    @Insert
    suspend fun insert(event: AccessEvent): Long

    @Query("SELECT * FROM access_events ORDER BY timestampMillis DESC")
    fun observeAll(): Flow<List<AccessEvent>>
}
