/*
 * Holds the four answers of one perimeter audit and the readable cellular detail that goes with
 * the last of them.
 */
package com.sollemex.fieldwatch.audit

/**
 * Result of [PerimeterAuditor.run].
 *
 * @property vpnActive WARNING when the active network runs through a VPN.
 * @property adbEnabled WARNING when USB debugging is on.
 * @property accessibilityEnabled WARNING when any accessibility service is enabled.
 * @property cellularDowngrade WARNING when mobile data runs on 2G or older.
 * @property cellularDetail the mobile data technology (for example "LTE" or "EDGE"), or why it
 * could not be read.
 */
data class AuditResult(
    val vpnActive: AuditStatus,
    val adbEnabled: AuditStatus,
    val accessibilityEnabled: AuditStatus,
    val cellularDowngrade: AuditStatus,
    val cellularDetail: String,
)
