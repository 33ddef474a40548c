/*
 * Alert levels a scanned device can be given, declared from RED down to NONE.
 */
package com.sollemex.fieldwatch.ble

enum class BleAlertTier {
    RED,
    AMBER,
    NONE
}
