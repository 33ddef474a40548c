/*
 * Pairs an installed app with a score and the reasons behind it.
 */
package com.sollemex.fieldwatch.sweep

data class AppFinding(
    val app: InstalledApp,
    val score: Int,
    val reasons: List<String>,
)
