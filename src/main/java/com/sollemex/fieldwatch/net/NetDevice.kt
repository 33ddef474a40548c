/*
 * Holds what a scan learned about one network host, plus user markings: a flag and a custom label.
 */
package com.sollemex.fieldwatch.net

data class NetDevice(
    val ip: String,
    var hostname: String? = null,
    val openPorts: MutableSet<Int> = mutableSetOf(),
    val mdnsServices: MutableSet<String> = mutableSetOf(),
    var lastSeenMillis: Long,
    var flagged: Boolean = false,
    var customLabel: String = "",
)
