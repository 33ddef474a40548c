/*
 * Saves one row per stable key per session, and compares sessions after dropping rows older than
 * 48 hours.
 */
package com.sollemex.fieldwatch.ble

import com.sollemex.fieldwatch.data.AppDatabase
import com.sollemex.fieldwatch.data.BleSession
import java.util.concurrent.TimeUnit

object BleSessionRepository {
    val RETENTION_MILLIS: Long = TimeUnit.HOURS.toMillis(48)

    /**
     * Devices without a stable key are skipped and duplicate keys collapse to one row. Returns the
     * number of rows written; with none, no insert happens.
     */
    suspend fun saveSession(db: AppDatabase, label: String, devices: List<BleDevice>): Int {
        val now = System.currentTimeMillis()
        val rows = devices.mapNotNull { device ->
            val key = device.stableKeyHex ?: return@mapNotNull null
            BleSession(label = label, stableKeyHex = key, timestampMillis = now)
        }.distinctBy { it.stableKeyHex }
        if (rows.isNotEmpty()) db.bleSessionDao().insertAll(rows)
        return rows.size
    }

    /**
     * Purging first keeps expired rows out of the comparison.
     */
    suspend fun purgeAndCompare(db: AppDatabase): Map<String, List<String>> {
        db.bleSessionDao().purgeOlderThan(System.currentTimeMillis() - RETENTION_MILLIS)
        return compare(db.bleSessionDao().getAll())
    }

    fun compare(sessions: List<BleSession>): Map<String, List<String>> = BleSessionMatching.compare(sessions)
}
