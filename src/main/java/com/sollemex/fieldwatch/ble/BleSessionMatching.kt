/*
 * Groups saved sessions by stable key, keeping keys seen under at least two distinct, trimmed,
 * non-blank labels.
 */
package com.sollemex.fieldwatch.ble

import com.sollemex.fieldwatch.data.BleSession

object BleSessionMatching {
    fun compare(sessions: List<BleSession>): Map<String, List<String>> =
        sessions.groupBy { it.stableKeyHex }
            .mapValues { (_, records) -> records.map { it.label.trim() }.filter { it.isNotEmpty() }.distinct() }
            .filterValues { it.size >= 2 }
}
