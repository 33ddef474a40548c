/*
 * Picks an alert tier from a device's signal type alone: ALERT gives AMBER and every other type
 * gives NONE.
 */
package com.sollemex.fieldwatch.ble

object BleAlertTiering {
    fun tierFor(
        signalType: BleSignalType,
        rssi: Int,
        matchedAcrossSessions: Boolean
    ): BleAlertTier {
        if (signalType == BleSignalType.ALERT) return BleAlertTier.AMBER
        return BleAlertTier.NONE
    }
}
