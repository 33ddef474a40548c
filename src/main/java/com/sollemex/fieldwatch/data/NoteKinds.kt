/*
 * Classifies note categories by exact, case-sensitive match against a fixed set, flagging the
 * sweep categories as holding app data, not credentials.
 */
package com.sollemex.fieldwatch.data

/**
 * Note kinds. The BLE sweep categories ("Sweep known tags", "Sweep baseline",
 * "Sweep trusted networks") hold sweep data rather than login credentials.
 */
object NoteKinds {
    /**
     * Categories whose notes hold app data, not a credential.
     */
    val APP_DATA_PLATFORMS = setOf("Sweep known tags", "Sweep baseline", "Sweep trusted networks")

    fun isAppData(platform: String): Boolean = platform in APP_DATA_PLATFORMS
}
