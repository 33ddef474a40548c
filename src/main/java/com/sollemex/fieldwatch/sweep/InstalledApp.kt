package com.sollemex.fieldwatch.sweep

/**
 * One installed package and the raw facts gathered about it.
 * No classification logic here.
 */
data class InstalledApp(
    val packageName: String,
    val label: String,
    val system: Boolean,
    val installer: String?,
    val firstInstallMillis: Long,
    val grantedPermissions: Set<String> = emptySet(),
    val launcherVisible: Boolean = true,
    val accessibilityService: Boolean = false,
    val deviceAdmin: Boolean = false,
    val notificationListener: Boolean = false,
)
