/*
 * Room entity for the incidents table; an id of 0 lets Room assign the key on insert.
 */
package com.sollemex.fieldwatch.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "incidents")
data class Incident(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String,
    val platform: String,
    val handle: String,
    val description: String,
    val evidenceLocation: String,
    val needsFollowUp: Boolean = false,
)
