/*
 * Exposes the activity's bleAlertTierFor as a plain (BleDevice) -> BleAlertTier function value.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.ble.BleAlertTier
import com.sollemex.fieldwatch.ble.BleDevice

class BleAlertTierFunction(private val activity: MainActivity) : (BleDevice) -> BleAlertTier {
    override fun invoke(device: BleDevice): BleAlertTier = activity.bleAlertTierFor(device)
}
