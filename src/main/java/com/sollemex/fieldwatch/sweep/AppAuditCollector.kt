/*
 * On the Default dispatcher, collection takes one DeviceSnapshot, turns its accessibility, admin
 * and notification entries into package sets, then maps each installed package to an InstalledApp
 * flagged by membership in those sets. The same snapshot entries, plus user CA certificates and
 * added keyboards, are flattened into prefixed strings, and all three parts are returned together.
 */
package com.sollemex.fieldwatch.sweep

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Collects the installed package inventory together with the device's
 * privileged components.
 *
 * What we collect per app:
 *  - package name and display label
 *  - whether it's a system app (FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP set)
 *  - install timestamp and installer package name
 *  - granted permissions
 *  - whether the app has a launch intent
 *  - whether it is an enabled accessibility service, device admin or
 *    notification listener
 */
object AppAuditCollector {

    data class Result(
        val apps: List<InstalledApp>,
        /** Prefixed entries for accessibility services, device admins,
         *  notification listeners, user CA certificates and added keyboards. */
        val privileged: List<String>,
        val snapshot: DeviceSnapshot,
    )

    suspend fun collect(context: Context): Result = withContext(Dispatchers.Default) {
        val snapshot = DeviceSnapshotCollector.collect(context)
        /**
         * Sets make the per-app membership checks below cheap, and a null list counts as empty.
         */
        val accessibilityKeys = snapshot.accessibilityServices.orEmpty().map { IntegrityRules.packageOf(it) }.toSet()
        val adminKeys = snapshot.deviceAdmins.orEmpty().map { IntegrityRules.packageOf(it) }.toSet()
        val notifKeys = snapshot.notificationListeners.orEmpty().map { IntegrityRules.packageOf(it) }.toSet()

        val pm = context.packageManager
        /**
         * GET_PERMISSIONS fills requestedPermissions and their flags; if the query throws, the
         * Result has no apps but still carries the snapshot and privileged entries.
         */
        val pkgs = try {
            pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        } catch (_: Exception) {
            // Fall back to an empty list if the package query fails.
            emptyList()
        }

        val apps = pkgs.map { pi: PackageInfo ->
            val app = pi.applicationInfo
            // A null applicationInfo counts as flags 0, so the app is treated as non-system, while
            // an updated system app still counts as system.
            val isSystem = (app?.flags ?: 0).let {
                (it and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                    (it and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            }
            val installer = AppAuditCollector.installer(pm, pi.packageName)

            val firstInstall = pi.firstInstallTime
            // Flags line up with requestedPermissions by index, and a missing or shorter flags
            // array reads as not granted: [CAMERA, SMS] with flags [GRANTED, 0] gives {CAMERA}.
            val perms = (pi.requestedPermissions ?: emptyArray())
                .filterIndexed { idx, _ ->
                    ((pi.requestedPermissionsFlags ?: IntArray(0)).getOrElse(idx) { 0 } and
                        PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
                }.toSet()

            // If the launch-intent lookup throws, the app is assumed to have a launcher entry.
            val hasLauncherIntent = try {
                pm.getLaunchIntentForPackage(pi.packageName) != null
            } catch (_: Exception) { true }

            InstalledApp(
                packageName = pi.packageName,
                label = try {
                    // Falls back to the package name when applicationInfo is null or the label
                    // lookup throws.
                    pi.applicationInfo?.let { pm.getApplicationLabel(it).toString() } ?: pi.packageName
                } catch (_: Exception) { pi.packageName },
                system = isSystem,
                installer = installer,
                firstInstallMillis = firstInstall,
                grantedPermissions = perms,
                launcherVisible = hasLauncherIntent,
                accessibilityService = pi.packageName in accessibilityKeys,
                deviceAdmin = pi.packageName in adminKeys,
                notificationListener = pi.packageName in notifKeys,
            )
        }

        /**
         * Entries are grouped by kind in a fixed order and keep snapshot order within each group,
         * with no duplicates removed.
         */
        val privilegedSignals = buildList {
            snapshot.accessibilityServices.orEmpty().forEach { add("accessibility:$it") }
            snapshot.deviceAdmins.orEmpty().forEach { add("admin:$it") }
            snapshot.notificationListeners.orEmpty().forEach { add("notifications:$it") }
            snapshot.userCaCertificates.orEmpty().forEach { add("certificate:$it") }
            snapshot.addedKeyboards.orEmpty().forEach { add("ime:${it.packageName}") }
        }

        Result(apps = apps, privileged = privilegedSignals, snapshot = snapshot)
    }

    /**
     * Android 11 and later read the install source; older versions use the deprecated call, and
     * any exception yields null.
     */
    internal fun installer(pm: PackageManager, name: String): String? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(name).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(name)
        }
    } catch (_: Exception) { null }
}
