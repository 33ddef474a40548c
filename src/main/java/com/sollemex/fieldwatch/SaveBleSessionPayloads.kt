/*
 * Saves the comparable payloads of the shown Bluetooth devices as a session under a label and
 * returns how many were stored.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.ble.BleDevice
import com.sollemex.fieldwatch.ble.BleSessionRepository

suspend fun saveBleSessionPayloads(activity: MainActivity, label: String, devices: List<BleDevice>): Int =
    BleSessionRepository.saveSession(activity.db, label, devices)
