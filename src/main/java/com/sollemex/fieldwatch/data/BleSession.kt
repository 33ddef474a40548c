package com.sollemex.fieldwatch.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A recognized BLE session, keyed by a stable hex key. */
@Entity(tableName = "ble_sessions")
data class BleSession(
  @PrimaryKey(autoGenerate = true) val id: Long = 0,
  val label: String,
  val stableKeyHex: String,
  val timestampMillis: Long,
)
