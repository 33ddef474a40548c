/*
 * Adapts the activity's bleCrossSessionNote into a (BleDevice) -> String? function value.
 */
package com.sollemex.fieldwatch

import com.sollemex.fieldwatch.ble.BleDevice

class BleCrossSessionNoteFunction(private val activity: MainActivity) : (BleDevice) -> String? {
    override fun invoke(device: BleDevice): String? = activity.bleCrossSessionNote(device)
}
