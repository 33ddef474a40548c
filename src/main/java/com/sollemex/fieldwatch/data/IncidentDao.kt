/*
 * Declares Room queries over the incidents table. observeAll re-emits whenever the table changes;
 * the other methods run once per call.
 */
package com.sollemex.fieldwatch.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface IncidentDao {
    @Insert
    suspend fun insert(incident: Incident): Long

    @Update
    suspend fun update(incident: Incident)

    @Delete
    suspend fun delete(incident: Incident)

    /**
     * date is text, so DESC order follows string order.
     */
    @Query("SELECT * FROM incidents ORDER BY date DESC, id DESC")
    fun observeAll(): Flow<List<Incident>>

    @Query("SELECT * FROM incidents WHERE platform = :platform ORDER BY date DESC, id DESC")
    suspend fun listByPlatform(platform: String): List<Incident>

    @Query("SELECT COUNT(*) FROM incidents WHERE platform = :platform AND handle = :handle")
    suspend fun countByPlatformAndHandle(platform: String, handle: String): Int

    /**
     * marker is used as a LIKE pattern exactly as passed in, so callers add any % wildcards. A row
     * matching in several columns counts once.
     */
    @Query("SELECT COUNT(*) FROM incidents WHERE date LIKE :marker OR evidenceLocation LIKE :marker OR description LIKE :marker")
    suspend fun countWithText(marker: String): Int

    @Query("SELECT * FROM incidents WHERE platform = :platform ORDER BY date DESC, id DESC LIMIT 1")
    suspend fun latestByPlatform(platform: String): Incident?
}
