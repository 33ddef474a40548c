/*
 * Maps an RSSI reading to one of three strength labels, with no distance estimate.
 */
package com.sollemex.fieldwatch.ble

/** Honest RSSI label. Signal strength is not a distance. */
object RssiBand {
    /**
     * Both bounds are inclusive: -65 is strong, -80 moderate, -81 weak.
     */
    fun label(rssi: Int): String =
        if (rssi >= -65) {
            "Strong signal; distance unknown"
        } else if (rssi >= -80) {
            "Moderate signal; distance unknown"
        } else {
            "Weak signal; distance unknown"
        }
}
