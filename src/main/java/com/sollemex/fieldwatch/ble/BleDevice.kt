/*
 * A mutable record of one advertising address seen while scanning. The session minimum and maximum
 * RSSI start at the first reading, and seenCount starts at one.
 */
package com.sollemex.fieldwatch.ble

data class BleDevice(
    val address: String,
    var name: String?,
    var rssi: Int,
    var manufacturerDataHex: String?,
    var signalType: BleSignalType = BleSignalType.UNKNOWN,
    var signalLabel: String? = null,
    val firstSeenMillis: Long,
    var lastSeenMillis: Long,
    var seenCount: Int = 1,
    var flagged: Boolean = false,
    var customLabel: String = "",
    var sessionMinRssi: Int = rssi,
    var sessionMaxRssi: Int = rssi,
    var stableKeyHex: String? = null
)
