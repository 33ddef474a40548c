/*
 * Streams checklist items as a Flow sorted by category then label, inserts batches, sets one
 * item's lastDone date by id, and counts all rows.
 */
package com.sollemex.fieldwatch.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChecklistDao {
  @Query("SELECT * FROM checklist_items ORDER BY category, label")
  fun observeAll(): Flow<List<ChecklistItem>>

  @Insert
  suspend fun insertAll(items: List<ChecklistItem>)

  @Query("UPDATE checklist_items SET lastDone = :date WHERE id = :id")
  suspend fun markDone(id: Long, date: String)

  @Query("SELECT COUNT(*) FROM checklist_items")
  suspend fun count(): Int
}
