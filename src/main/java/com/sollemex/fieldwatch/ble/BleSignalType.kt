/*
 * Declares the three classifications every classify path returns: ALERT, NOISE and UNKNOWN.
 */
package com.sollemex.fieldwatch.ble

enum class BleSignalType {
    ALERT,
    NOISE,
    UNKNOWN,
}
