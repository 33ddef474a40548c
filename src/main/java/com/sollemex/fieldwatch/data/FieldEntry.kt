/*
 * One field_entries row. Text fields default to empty strings, and updatedAt is read from the
 * clock when the object is built, not when it is saved.
 */
package com.sollemex.fieldwatch.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "field_entries")
data class FieldEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: String,
    val category: String,
    val title: String,
    val detail: String = "",
    val contact: String = "",
    val accessNotes: String = "",
    val checkedDate: String = "",
    val completed: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
)
