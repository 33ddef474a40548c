/*
 * Defines Room migrations that move the schema one version at a time from 1 to 5, each running raw
 * SQL on the database Room passes in. Room chains them in order when it opens an older database,
 * so each step assumes the earlier ones have run. For example, MIGRATION_4_5 renames checklist
 * labels that MIGRATION_2_3 inserted. The column names and types in each CREATE TABLE have to
 * match the Room entities, because Room checks the resulting schema after migrating.
 */
package com.sollemex.fieldwatch.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room schema migrations. Each migration adds to or alters the schema, so
 * changing/adding fields never wipes account notes, incidents, or access
 * history.
 */

val MIGRATION_1_2 = object : Migration(1, 2) {
    // SQLite rejects adding a NOT NULL column without a default, so DEFAULT 0 is what lets this
    // run against a table that already holds rows.
    override fun migrate(db: SupportSQLiteDatabase) {
        // Incident: add needsFollowUp flag (defaults false for existing rows).
        db.execSQL(
            "ALTER TABLE incidents ADD COLUMN needsFollowUp INTEGER NOT NULL DEFAULT 0"
        )

        // Brand-new access_events table.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS access_events (
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                type TEXT NOT NULL,
                timestampMillis INTEGER NOT NULL,
                count INTEGER NOT NULL
            )
            """.trimIndent()
        )
    }
}
/**
 * The INSERTs below assume checklist_items already exists with category, label and lastDone
 * columns. They give no id, so SQLite assigns the key.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // BLE session table. Existing note tables untouched.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS ble_sessions (
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                label TEXT NOT NULL,
                stableKeyHex TEXT NOT NULL,
                timestampMillis INTEGER NOT NULL
            )
            """.trimIndent()
        )

        // Seed the new quarterly checklist defaults.
        db.execSQL("INSERT INTO checklist_items (category, label, lastDone) VALUES ('QUARTERLY', 'Export encrypted vault backup to a second device or offline storage', NULL)")
        // The doubled single quote is SQL's escape for an apostrophe inside a literal, so the
        // stored label reads "phone's". MIGRATION_4_5 matches that plain form.
        db.execSQL("INSERT INTO checklist_items (category, label, lastDone) VALUES ('QUARTERLY', 'Purge the phone''s paired-Bluetooth device list', NULL)")
        db.execSQL("INSERT INTO checklist_items (category, label, lastDone) VALUES ('QUARTERLY', 'Purge saved Wi-Fi networks', NULL)")
    }
}

/**
 * Builds the table behind SafeStartEntry: Long and Int fields both map to INTEGER, and String maps
 * to TEXT.
 */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS safe_start_entries (
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                label TEXT NOT NULL,
                returnDepartureMinutesOfDay INTEGER NOT NULL,
                sessionLengthMinutes INTEGER NOT NULL,
                bufferMinutes INTEGER NOT NULL,
                timestampMillis INTEGER NOT NULL
            )
            """.trimIndent()
        )
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    // Creates field_entries and then rewrites checklist labels in place, so existing rows keep
    // their ids, categories and lastDone values.
    override fun migrate(db: SupportSQLiteDatabase) {
        // User-managed field entries.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS field_entries (
            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
            kind TEXT NOT NULL, category TEXT NOT NULL, title TEXT NOT NULL,
            detail TEXT NOT NULL, contact TEXT NOT NULL, accessNotes TEXT NOT NULL,
            checkedDate TEXT NOT NULL, completed INTEGER NOT NULL, updatedAt INTEGER NOT NULL
        )"""
        )

        // Rename existing checklist labels: old label to new label.
        val renames = listOf(
            "Export encrypted vault backup to a second device or offline storage" to
                "Save a portable vault backup to private storage",
            "Clear old message threads" to
                "Review message retention; preserve evidence and useful records",
            "Rotate passwords on primary accounts" to
                "Review account security; change passwords when exposed or compromised",
            "Purge the phone's paired-Bluetooth device list" to
                "Review paired Bluetooth devices; remove only those no longer trusted",
            "Purge saved Wi-Fi networks" to
                "Review saved Wi-Fi networks and automatic connections",
            "Full credential rotation, regardless of whether compromise is confirmed" to
                "Review the incident and secure affected accounts if access was exposed",
        )
        // Each UPDATE matches the exact old text and passes both labels as bound arguments, so
        // apostrophes need no escaping here. A label the user changed, or one that never existed,
        // matches no row and is left alone. Every row with the same old label is renamed. Order
        // doesn't matter because no new label equals any old label.
        renames.forEach { (oldLabel, newLabel) ->
            db.execSQL(
                "UPDATE checklist_items SET label = ? WHERE label = ?",
                arrayOf(newLabel, oldLabel),
            )
        }
    }
}
