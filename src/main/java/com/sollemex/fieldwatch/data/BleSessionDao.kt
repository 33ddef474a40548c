/*
 * Inserts BLE sessions in batches, lists them newest first, and deletes rows stamped strictly
 * before a cutoff in milliseconds.
 */
package com.sollemex.fieldwatch.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface BleSessionDao {
  @Insert
  suspend fun insertAll(sessions: List<BleSession>)

  @Query("SELECT * FROM ble_sessions ORDER BY timestampMillis DESC")
  suspend fun getAll(): List<BleSession>

  @Query("DELETE FROM ble_sessions WHERE timestampMillis < :cutoffMillis")
  suspend fun purgeOlderThan(cutoffMillis: Long)
}
