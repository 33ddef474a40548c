/*
 * One checklist row: id 0 lets the database assign a key, and lastDone stays null until a date is
 * stored.
 */
package com.sollemex.fieldwatch.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "checklist_items")
data class ChecklistItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val category: String,
    val label: String,
    val lastDone: String? = null,
)
