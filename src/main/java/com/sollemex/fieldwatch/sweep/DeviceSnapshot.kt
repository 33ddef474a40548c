package com.sollemex.fieldwatch.sweep

/**
 * Device posture signals. Each nullable value is null when it couldn't be read.
 * @property ownPackage this app's own package name.
 */
data class DeviceSnapshot(
    val today: String,
    val accessibilityServices: List<String>? = null,
    val notificationListeners: List<String>? = null,
    val deviceAdmins: List<String>? = null,
    val userCaCertificates: List<String>? = null,
    val adbEnabled: Boolean? = null,
    /** Developer-surface reads. null = couldn't read. */
    val adbWifiEnabled: Boolean? = null,
    val developerOptions: Boolean? = null,
    val deviceSecure: Boolean? = null,
    val securityPatch: String? = null,
    val networkKnown: Boolean = false,
    val vpnActive: Boolean? = null,
    val httpProxy: String? = null,
    /** Whether Private DNS is active. null = couldn't read. */
    val privateDnsActive: Boolean? = null,
    /** Security of the current network. [WifiSecurity.UNKNOWN] = couldn't read. */
    val wifiSecurity: WifiSecurity = WifiSecurity.UNKNOWN,
    /** Whether the current network reports a captive portal. null = couldn't read. */
    val captivePortal: Boolean? = null,
    val activeRecordings: Int? = null,
    val extraDisplays: List<String>? = null,
    val cellular2g: Boolean? = null,
    val cellularLabel: String = "",
    val ownPackage: String = "",
    /** Boot-state reads. null = couldn't read. */
    val bootState: String? = null,
    val bootFlashLocked: String? = null,
    val bootVbmetaState: String? = null,
    val storageEncryption: StorageEncryption? = null,
    val addedKeyboards: List<Keyboard>? = null,
    val lockScreenShowsPrivateNotifications: Boolean? = null,
    val screenTimeoutSeconds: Int? = null,
    val profileCount: Int? = null,
    val biometricEnrolled: Boolean? = null,
)
