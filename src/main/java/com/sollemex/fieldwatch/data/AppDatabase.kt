/*
 * A Room database at schema version 5 over six entity tables, with one abstract DAO accessor per
 * table that Room implements; exportSchema lets Room write each version's schema out.
 */
package com.sollemex.fieldwatch.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        ChecklistItem::class,
        Incident::class,
        AccessEvent::class,
        FieldEntry::class,
        BleSession::class,
        SafeStartEntry::class
    ],
    version = 5,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun checklistDao(): ChecklistDao
    abstract fun incidentDao(): IncidentDao
    abstract fun accessEventDao(): AccessEventDao
    abstract fun fieldEntryDao(): FieldEntryDao
    abstract fun bleSessionDao(): BleSessionDao
    abstract fun safeStartEntryDao(): SafeStartEntryDao
}
