/*
 * Each entry pairs the activity-alias class suffix that LauncherDisguise enables with a readable
 * label. DEFAULT is also the fallback when no valid choice is stored.
 */
package com.sollemex.fieldwatch.disguise

/**
 * The set of "disguise" identities Field Watch can wear on the launcher.
 * Each maps to an <activity-alias> in the manifest.
 */
enum class LauncherIdentity(val aliasName: String, val displayName: String) {
    DEFAULT("LauncherAliasDefault", "Field Watch (default)"),
    TRANSIT_MATH("LauncherAliasCalc", "Transit Math"),
    SYSTEM_LOGS("LauncherAliasLogs", "System Logs"),
}
