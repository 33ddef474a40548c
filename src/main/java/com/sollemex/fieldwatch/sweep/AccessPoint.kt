/*
 * Holds one Wi-Fi scan result; open is true only when capabilities names none of the listed
 * security schemes.
 */
package com.sollemex.fieldwatch.sweep

data class AccessPoint(
    val ssid: String,
    val bssid: String,
    val capabilities: String,
    val level: Int,
    val frequency: Int = 0,
) {
    val open: Boolean
        get() = listOf("WPA", "RSN", "SAE", "WEP", "OWE", "EAP").none {
            capabilities.contains(it, ignoreCase = true)
        }
}
