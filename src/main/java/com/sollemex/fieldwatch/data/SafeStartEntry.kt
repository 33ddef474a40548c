/*
 * Room entity for one row of safe_start_entries, the table MIGRATION_3_4 creates. An id of 0 lets
 * Room generate the key on insert, and all durations are whole minutes.
 */
package com.sollemex.fieldwatch.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "safe_start_entries")
data class SafeStartEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val label: String,
    /** Return departure, minutes after midnight. */
    val returnDepartureMinutesOfDay: Int,
    /** Session length in minutes. */
    val sessionLengthMinutes: Int,
    /** Buffer in minutes. */
    val bufferMinutes: Int,
    val timestampMillis: Long,
)
