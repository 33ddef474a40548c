/*
 * Holds a fixed table from finding id strings to Android Settings intent action names, plus a
 * generic fallback action and an empty set of ids with no screen. Lookup is a single map read with
 * no Android calls, so unknown ids yield null.
 */
package com.sollemex.fieldwatch.sweep

/**
 * Maps a finding id to the Settings action that opens where you fix it on the
 * device. Pure data: ids in, an action name or null out.
 */
object FindingActions {
    /**
     * Action strings shared by several ids, so each string is written once.
     */
    private const val SECURITY = "android.settings.SECURITY_SETTINGS"
    private const val WIFI = "android.settings.WIFI_SETTINGS"
    private const val DEVELOPER = "android.settings.APPLICATION_DEVELOPMENT_SETTINGS"

    /** Generic Settings action to fall back to. */
    const val FALLBACK = "android.settings.SETTINGS"

    /** Finding ids that have no Settings screen; currently empty. */
    val NO_SETTING = emptySet<String>()

    /**
     * Several ids map to the same action; for example adb, adb_wifi and developer_options all
     * resolve to the developer settings action. Keys must match Finding ids exactly, including
     * case.
     */
    private val ACTIONS = mapOf(
        "accessibility"        to "android.settings.ACCESSIBILITY_SETTINGS",
        "device_admin"         to SECURITY,
        "notification_listeners" to "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
        "user_ca"              to SECURITY,
        "adb"                  to DEVELOPER,
        "adb_wifi"             to DEVELOPER,
        "developer_options"    to DEVELOPER,
        "screen_lock"          to SECURITY,
        "security_patch"       to "android.settings.SYSTEM_UPDATE_SETTINGS",
        "network"              to WIFI,
        "proxy"                to WIFI,
        "wifi_security"        to WIFI,
        "captive_portal"       to WIFI,
        "vpn"                  to "android.settings.VPN_SETTINGS",
        "private_dns"          to "android.settings.WIRELESS_SETTINGS",
        "microphone"           to "android.settings.PRIVACY_SETTINGS",
        "displays"             to "android.settings.CAST_SETTINGS",
        "cellular"             to "android.settings.NETWORK_OPERATOR_SETTINGS",
        "boot_chain"           to "android.settings.DEVICE_INFO_SETTINGS",
        "storage_encryption"   to SECURITY,
        "keyboards"            to "android.settings.INPUT_METHOD_SETTINGS",
        "lock_screen_content"  to SECURITY,
        "screen_timeout"       to "android.settings.DISPLAY_SETTINGS",
        "profiles"             to "android.settings.USER_SETTINGS",
        "biometric"            to SECURITY,
    )

    /**
     * Returns null for any id not in the table, such as an empty string; FALLBACK is not applied
     * here.
     */
    fun actionFor(findingId: String): String? = ACTIONS[findingId]
}
