/*
 * Turns one DeviceSnapshot into a list of user-facing findings, each with an id, a FindingLevel, a
 * title, a detail text and usually a suggested action. evaluate walks a fixed sequence of checks
 * and appends one finding per check, handing the common shapes to the helpers flag, listFinding
 * and unknown, and the complex ones to patchFinding, bootFinding and keyboardFinding. A missing
 * (null) reading becomes an UNKNOWN finding rather than a problem. Network checks run only when a
 * network is known, and the result is finally sorted by level. The object holds no mutable state,
 * so calls are independent.
 */
package com.sollemex.fieldwatch.sweep

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Turns a [DeviceSnapshot] into findings, ordered by level.
 *
 * A rule that reports something present on almost every phone gets ignored, so
 * an enabled accessibility service, administrator or listener is listed for the
 * owner to recognize rather than presented as proof of a problem.
 */
object IntegrityRules {

    /**
     * Appended to the boot-chain detail when it flags a problem and to the boot-chain title when
     * it reports the locked state, because both rest only on what the phone says about itself.
     */
    private const val CAVEAT = "reported by the phone's own software, not independently verified"

    /**
     * Splits an Android-style colon-separated component list (`enabled_accessibility_services`
     * is one) into its entries. Whitespace is trimmed, empty segments are skipped and
     * duplicates are dropped.
     */
    fun parseComponentList(raw: String?): List<String> =
        raw.orEmpty().split(':').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    /** The package a component belongs to: `com.example/.Svc` to `com.example`. */
    fun packageOf(component: String): String = component.substringBefore('/')

    /**
     * Each check appends exactly one finding, with three exceptions: own_admin and captive_portal
     * are added only conditionally, and the whole network block collapses to a single "network"
     * finding when no network is known. Append order decides the order of findings within the same
     * level after the final sort.
     */
    fun evaluate(s: DeviceSnapshot): List<Finding> {
        val out = mutableListOf<Finding>()

        // The app's own accessibility services are left out of the list.
        val accForeign = s.accessibilityServices
            ?.filter { packageOf(it) != s.ownPackage }
        // A null list stays null through the safe call, so listFinding reports it as unknown. A
        // list holding only the app's own services becomes empty and yields the OK title. For
        // example, ["com.a/.X", "own/.Y"] with ownPackage "own" leaves one entry.
        out += listFinding(
            "accessibility", accForeign, FindingLevel.REVIEW,
            "Accessibility services enabled", "No accessibility services enabled",
            "An accessibility service can read the screen and what is typed. Screen readers " +
                "and password managers use this; so do monitoring apps. Keep only the ones you " +
                "installed and use.",
            "Settings, Accessibility, Installed apps")

        // The app's own device administrator is reported separately from the others.
        val ownAdminActive = s.ownPackage.isNotEmpty() &&
            s.deviceAdmins.orEmpty().any { packageOf(it) == s.ownPackage }
        // filterNot on a null list yields null, so an unreadable admin list still comes out as
        // unknown instead of an empty, all-clear list.
        out += listFinding(
            "device_admin", s.deviceAdmins?.filterNot {
                // The isNotEmpty guard stops an empty ownPackage from matching components whose
                // part before '/' is empty, which would silently hide them.
                s.ownPackage.isNotEmpty() && packageOf(it) == s.ownPackage
            }, FindingLevel.REVIEW,
            "Device administrators active",
            if (ownAdminActive) "No other device administrators active" else "No device administrators active",
            "A device administrator can lock or erase the phone and resist uninstalling. Find " +
                "My Device and a work profile are ordinary examples. Recognize each one.",
            "Settings, Security and privacy, Other security settings, Device admin apps")
        // Added alongside the device_admin finding, not instead of it, so the owner sees both that
        // their own unlock log is active and whether any other admins exist.
        if (ownAdminActive) {
            out += Finding(
                "own_admin", FindingLevel.OK,
                "Field Watch's unlock log is on (you turned this on)", "")
        }

        // Unlike accessibility services, this list is not filtered by ownPackage, and a non-empty
        // result is only a NOTE.
        out += listFinding(
            "notification_listeners", s.notificationListeners, FindingLevel.NOTE,
            "Apps that can read notifications", "No app can read notifications",
            "These apps receive the text of every notification, including message previews " +
                "and login codes. Watches, launchers and the phone maker's own apps are common " +
                "here.",
            "Settings, Notifications, Advanced settings, Notification access")

        // Entries are shown as given; listFinding adds the count to the title and bullets each
        // entry.
        out += listFinding(
            "user_ca", s.userCaCertificates, FindingLevel.REVIEW,
            "User-installed certificate authorities", "No user-installed certificate authorities",
            "A certificate authority you did not install can let someone on the network read " +
                "encrypted traffic from apps that accept it. Work and school profiles install " +
                "these; otherwise remove any you do not recognize.",
            "Settings, Security and privacy, Other security settings, View security certificates, User")

        // If the reading is null, flag strips " is off" from the off title, so the unknown finding
        // is titled "USB debugging: could not be read".
        out += flag(
            "adb", s.adbEnabled, FindingLevel.REVIEW,
            "USB debugging is on", "USB debugging is off",
            "With USB debugging on, a computer the phone has trusted can read app data and " +
                "install apps over a cable.",
            "Settings, Developer options, USB debugging, and Revoke USB debugging authorizations")

        out += flag(
            "adb_wifi", s.adbWifiEnabled, FindingLevel.REVIEW,
            "Wireless debugging is on", "Wireless debugging is off",
            "Wireless debugging gives the same access as USB debugging to a paired computer on " +
                "the same network.",
            "Settings, Developer options, Wireless debugging")

        // The empty action string means no settings path is offered. When the reading is null, "
        // are off" is stripped to give "Developer options".
        out += flag(
            "developer_options", s.developerOptions, FindingLevel.NOTE,
            "Developer options are on", "Developer options are off",
            "Not a problem alone; it is the menu that holds the debugging switches above.", "")

        // A three-way reading: null means the setting could not be read, not that there is no
        // lock.
        out += when (s.deviceSecure) {
            null -> unknown("screen_lock", "Screen lock")
            true -> Finding(
                "screen_lock", FindingLevel.OK, "Screen lock is set", "")
            false -> Finding(
                "screen_lock", FindingLevel.REVIEW, "No screen lock",
                "Anyone holding the phone can open it and install or change anything.",
                "Settings, Lock screen, Screen lock type")
        }

        // Both values are passed as strings, and parsing happens inside patchFinding, so a
        // malformed value becomes an unknown finding rather than an exception.
        out += patchFinding(s.securityPatch, s.today)
        out += bootFinding(s)

        // A state that cannot be read or is not supported is reported as unknown,
        // never as a problem.
        out += when (s.storageEncryption) {
            // Three different causes share one unknown finding, so the owner is never told
            // encryption is off unless the phone says INACTIVE.
            null, StorageEncryption.UNREADABLE, StorageEncryption.UNSUPPORTED ->
                unknown("storage_encryption", "Storage encryption")
            StorageEncryption.ACTIVE -> Finding(
                "storage_encryption", FindingLevel.OK, "Storage encryption is on", "")
            StorageEncryption.INACTIVE -> Finding(
                "storage_encryption", FindingLevel.REVIEW,
                "The phone reports storage encryption is off",
                "Without it, someone with the phone and the right equipment can read files " +
                    "without the screen lock. Almost every phone made since 2017 encrypts " +
                    "storage; this is unusual.",
                "Settings, Security and privacy, Other security settings")
            // The action points to the screen-lock setting rather than an encryption setting,
            // matching the detail text's remedy of setting a PIN, pattern or password.
            StorageEncryption.DEFAULT_KEY -> Finding(
                "storage_encryption", FindingLevel.REVIEW,
                "Storage is encrypted with a default key",
                "A default key is not tied to your screen lock, so the encryption protects " +
                    "less than it appears to. Setting a PIN, pattern or password normally " +
                    "fixes this.",
                "Settings, Lock screen, Screen lock type")
        }

        // A null list gives unknown, an empty list gives OK, and otherwise each keyboard is shown
        // with its label and package.
        out += keyboardFinding(s.addedKeyboards)

        out += when (s.lockScreenShowsPrivateNotifications) {
            null -> unknown("lock_screen_content", "Lock-screen notification content")
            true -> Finding(
                "lock_screen_content", FindingLevel.NOTE,
                "Notification text shows on the lock screen",
                "Anyone who can see the phone can read message previews and login codes " +
                    "without unlocking it.",
                "Settings, Lock screen, Notifications, hide content")
            false -> Finding("lock_screen_content", FindingLevel.OK,
                "Notification text is hidden on the lock screen", "")
        }

        // The comparison is strict. For example, 120 gives OK "Screen timeout is 2 minutes", 300
        // gives NOTE "5 minutes", and 90 gives OK "90 seconds".
        out += when (val t = s.screenTimeoutSeconds) {
            null -> unknown("screen_timeout", "Screen timeout")
            else -> if (t > SCREEN_TIMEOUT_NOTE_SECONDS) Finding(
                "screen_timeout", FindingLevel.NOTE,
                "The screen stays on for ${formatSeconds(t)} before locking",
                "A long timeout leaves the phone open for longer when you put it down. " +
                    "Thirty seconds to two minutes is common.",
                "Settings, Display, Screen timeout")
            else Finding(
                "screen_timeout", FindingLevel.OK,
                "Screen timeout is ${formatSeconds(t)}", "")
        }

        // Only counts above one are noted; a count of 0 or 1 both produce OK "No extra profiles".
        out += when (val n = s.profileCount) {
            null -> unknown("profiles", "Other profiles")
            else -> if (n > 1) Finding(
                "profiles", FindingLevel.NOTE,
                "This phone has $n profiles",
                "A work profile, Secure Folder, Private Space or a second user are ordinary " +
                    "reasons. Each keeps its own apps and settings; recognize every one.",
                "Settings, Accounts and backup, Users, or Security and privacy")
            else Finding("profiles", FindingLevel.OK, "No extra profiles", "")
        }

        // An enrolled biometric is a NOTE rather than OK, because the detail concerns forced
        // unlocking rather than a fault.
        out += when (s.biometricEnrolled) {
            null -> unknown("biometric", "Fingerprint and face unlock")
            true -> Finding(
                "biometric", FindingLevel.NOTE,
                "Fingerprint or face unlock is set up",
                "It is convenient, and it can also be used while you are asleep or against " +
                    "your will. If you may be made to unlock the phone, use Lockdown from the " +
                    "power menu (where the phone offers it) so that only the PIN, pattern or " +
                    "password works.",
                "Settings, Lock screen, Lock screen preferences, Show lockdown option")
            false -> Finding(
                "biometric", FindingLevel.OK,
                "No fingerprint or face unlock is set up", "")
        }

        // Without a known network, the vpn, proxy, private_dns, wifi_security and captive_portal
        // findings are all absent, replaced by this single UNKNOWN entry with its own id.
        if (!s.networkKnown) {
            out += Finding("network", FindingLevel.UNKNOWN,
                "No active network to check",
                "Connect to the network you want checked and run this again.")
        } else {
            out += when (s.vpnActive) {
                null -> unknown("vpn", "VPN")
                true -> Finding(
                    "vpn", FindingLevel.NOTE, "A VPN is active",
                    "All traffic passes through the VPN app. That protects you from the local " +
                        "network and gives the VPN operator the same view instead; make sure it " +
                        "is one you chose.",
                    "Settings, Connections, More connection settings, VPN")
                // Having no VPN is still only a NOTE, and the finding carries no action argument.
                false -> Finding(
                    "vpn", FindingLevel.NOTE, "No VPN active",
                    "The network operator can see which services the phone contacts, though not " +
                        "the content of encrypted connections.")
            }

            // Both null and blank proxy strings count as no proxy. A set proxy is echoed in the
            // title so the owner can recognize the host.
            out += if (!s.httpProxy.isNullOrBlank()) Finding(
                "proxy", FindingLevel.REVIEW,
                "Traffic is sent through a proxy: ${s.httpProxy}",
                "A proxy sees every connection the phone makes on this network. Some " +
                    "workplaces set one; on a home, hotel or rental network it is unusual.",
                "Settings, Connections, Wi-Fi, this network, View more, Proxy")
            else Finding("proxy", FindingLevel.OK, "No network proxy set", "")

            out += when (s.privateDnsActive) {
                null -> unknown("private_dns", "Private DNS")
                true -> Finding("private_dns", FindingLevel.OK, "Private DNS is active",
                    "Name lookups are encrypted.")
                false -> Finding("private_dns", FindingLevel.NOTE, "Private DNS is not active",
                    "The network can see and alter name lookups.",
                    "Settings, Connections, More connection settings, Private DNS")
            }

            // The when is exhaustive over WifiSecurity with no else branch, so adding a value to
            // that enum requires a branch here.
            out += when (s.wifiSecurity) {
                WifiSecurity.OPEN -> Finding("wifi_security", FindingLevel.REVIEW,
                    "This Wi-Fi has no encryption",
                    "Anyone in range can read unencrypted traffic and can imitate the network.",
                    "Use mobile data or a VPN for anything sensitive")
                WifiSecurity.WEP -> Finding("wifi_security", FindingLevel.REVIEW,
                    "This Wi-Fi uses WEP",
                    "WEP is broken; treat it as an open network.",
                    "Use mobile data or a VPN for anything sensitive")
                WifiSecurity.ENCRYPTED -> Finding("wifi_security", FindingLevel.OK,
                    "This Wi-Fi is encrypted",
                    "Encryption protects against outsiders, not against whoever runs the network.")
                WifiSecurity.UNKNOWN -> unknown("wifi_security", "Wi-Fi encryption")
                WifiSecurity.NOT_WIFI -> Finding("wifi_security", FindingLevel.OK, "Not on Wi-Fi", "")
            }

            // A null or false reading adds nothing, so unlike most checks an unreadable
            // captive-portal state produces no unknown finding.
            if (s.captivePortal == true) {
                out += Finding("captive_portal", FindingLevel.NOTE,
                    "This network has a sign-in page",
                    "A sign-in page can record what you type into it and ties the connection " +
                        "to that sign-in.")
            }
        }

        // Instantaneous readings: each describes only the moment of the check.
        out += when (val r = s.activeRecordings) {
            // Only exactly 0 is OK. Any other non-null count goes to REVIEW with the count shown
            // in the title.
            null -> unknown("microphone", "Microphone use")
            0 -> Finding(
                "microphone", FindingLevel.OK, "Nothing is recording audio right now",
                "Checked at this moment only.")
            else -> Finding(
                "microphone", FindingLevel.REVIEW,
                "Audio is being recorded right now ($r)",
                "A call, a voice assistant or a recorder would show here; the phone does not " +
                    "say which app to this check. The green dot at the top of the screen names it.",
                "Swipe down and tap the green indicator")
        }

        // Uses the same null, empty and non-empty handling as the other lists, with each display
        // entry bulleted in the detail.
        out += listFinding(
            "displays", s.extraDisplays, FindingLevel.REVIEW,
            "The screen is going to another display", "No second display, cast or mirror",
            "Casting, mirroring and some screen recorders show up as an extra display. " +
                "Field Watch blocks capture of its own screens; other apps are visible to it.",
            "Swipe down and stop Smart View, casting or recording")

        // The null case builds its UNKNOWN finding directly instead of calling unknown(), so the
        // detail carries cellularLabel rather than the generic text.
        out += when (s.cellular2g) {
            null -> Finding("cellular", FindingLevel.UNKNOWN, "Mobile network type unavailable",
                s.cellularLabel)
            true -> Finding("cellular", FindingLevel.REVIEW,
                "On a 2G network (${s.cellularLabel})",
                "2G has no protection against a fake cell tower. Rural coverage does this too; " +
                    "in a city with good coverage it is worth noticing.",
                "Settings, Connections, Mobile networks, turn off Allow 2G service")
            false -> Finding("cellular", FindingLevel.OK, "Mobile network: ${s.cellularLabel}", "")
        }

        // Ordered by level, stable within a level (List.sortedBy is stable).
        return out.sortedBy { it.level.ordinal }
    }

    // A screen timeout longer than this many seconds is noted.
    const val SCREEN_TIMEOUT_NOTE_SECONDS = 120

    /**
     * Whole minutes are used only from two minutes up. For example, 120 gives "2 minutes", 180
     * gives "3 minutes", 150 gives "150 seconds" and 60 gives "60 seconds".
     */
    private fun formatSeconds(t: Int): String =
        if (t >= 120 && t % 60 == 0) "${t / 60} minutes" else "$t seconds"

    /**
     * One finding for the whole boot chain rather than three, since the checks
     * are three views of whether the owner controls the boot software. Every
     * signal present is named, so nothing the phone said is dropped by the merge.
     */
    private fun bootFinding(s: DeviceSnapshot): Finding {
        // Each signal is trimmed and blank values become null. boot and vbmeta are lowercased for
        // matching, while flash is compared as the raw digits "0" and "1".
        val boot = s.bootState?.trim()?.lowercase()?.ifEmpty { null }
        val flash = s.bootFlashLocked?.trim()?.ifEmpty { null }
        val vbmeta = s.bootVbmetaState?.trim()?.lowercase()?.ifEmpty { null }
        // Only when all three signals are absent is the result unknown without further checks.
        if (boot == null && flash == null && vbmeta == null) {
            return unknown("boot_chain", "Boot state")
        }

        val anomalies = buildList {
            // Known colours get an explanation, and any other value is quoted verbatim so nothing
            // unexpected is hidden.
            when (boot) {
                "orange" -> add("verified boot is \"orange\" (the bootloader is unlocked)")
                "yellow" -> add("verified boot is \"yellow\" (booted with a key other than the maker's)")
                "red" -> add("verified boot is \"red\" (verification failed)")
                "green", null -> {}
                else -> add("verified boot reports \"$boot\"")
            }
            // Only "0" counts as an anomaly here; any other non-null value is neither an anomaly
            // nor, unless it is "1", a sign of being locked.
            if (flash == "0") add("the bootloader reports it is not locked")
            if (vbmeta == "unlocked") add("the verified-boot metadata reports unlocked")
        }

        // Any anomaly wins over signals that say locked. For example, boot "green" with flash "0"
        // gives REVIEW, with the detail starting "The bootloader reports it is not locked". OK
        // needs no anomaly plus at least one positive signal, so a lone flash "2" falls through to
        // unknown.
        return if (anomalies.isNotEmpty()) Finding(
            "boot_chain", FindingLevel.REVIEW,
            "The phone reports its boot chain is not in the locked, verified state",
            anomalies.joinToString("; ").replaceFirstChar { it.uppercase() } +
                " ($CAVEAT). " +
                "An unlocked bootloader is normal on a phone you flashed yourself; on one you " +
                "did not, it means the system could have been replaced. Software on a phone " +
                "that has been tampered with could also misreport this.",
            "Settings, About phone, Software information. If you did not unlock it, treat the " +
                "phone as untrusted for sensitive use.")
        else if (boot == "green" || flash == "1" || vbmeta == "locked") Finding(
            "boot_chain", FindingLevel.OK,
            "The phone reports a locked bootloader and verified boot ($CAVEAT)", "")
        else unknown("boot_chain", "Boot state")
    }

    /**
     * The item count appears in the title, and each keyboard is bulleted above the explanatory
     * text.
     */
    private fun keyboardFinding(items: List<Keyboard>?): Finding = when {
        items == null -> unknown("keyboards", "Added keyboards")
        items.isEmpty() -> Finding(
            "keyboards", FindingLevel.OK, "No keyboards beyond the phone's own", "")
        else -> Finding(
            "keyboards", FindingLevel.NOTE,
            "Keyboards you or an app added (${items.size})",
            items.joinToString("\n") { "• ${it.label} (${it.packageName})" } +
                "\nA keyboard sees what you type in any app, apart from the few that switch " +
                "it off for passwords. Many people use a third-party keyboard on purpose; " +
                "keep only the ones you chose.",
            "Settings, General management, Keyboard list and default")
    }

    /**
     * Every unknown finding shares this fixed detail text and passes no action argument.
     */
    private fun unknown(id: String, what: String) = Finding(
        id, FindingLevel.UNKNOWN, "$what: could not be read",
        "The phone did not expose this setting to the app.")

    /**
     * value false always gives OK with an empty detail, whatever onLevel is; onLevel applies only
     * when value is true.
     */
    private fun flag(
        id: String,
        value: Boolean?,
        onLevel: FindingLevel,
        onTitle: String,
        offTitle: String,
        detail: String,
        action: String,
    ): Finding = when {
        // The unknown title is derived by trimming the off title, which works only for off titles
        // ending in " is off" or " are off"; any other ending is kept whole.
        value == null -> unknown(id, offTitle.removeSuffix(" is off").removeSuffix(" are off"))
        value -> Finding(id, onLevel, onTitle, detail, action)
        else -> Finding(id, FindingLevel.OK, offTitle, "")
    }

    /**
     * For example, ["a", "b"] with title "T" gives the title "T (2)" and the detail "• a\n• b\n"
     * followed by the detail text. An empty list drops the detail and action and uses
     * FindingLevel.OK.
     */
    private fun listFinding(
        id: String,
        items: List<String>?,
        level: FindingLevel,
        title: String,
        emptyTitle: String,
        detail: String,
        action: String,
    ): Finding = when {
        items == null -> unknown(id, title)
        items.isEmpty() -> Finding(id, FindingLevel.OK, emptyTitle, "")
        else -> Finding(
            id, level, "$title (${items.size})",
            items.joinToString("\n") { "• $it" } + "\n" + detail,
            action,
        )
    }

    /**
     * Both strings must be ISO yyyy-MM-dd for LocalDate.parse. A patch date that could not be read
     * (null), or either string failing to parse, gives an unknown finding.
     */
    private fun patchFinding(patch: String?, today: String): Finding {
        val age: Long? = if (patch == null) null else try {
            // DAYS.between is negative when the patch is later than today, and that case falls to
            // the OK branch.
            ChronoUnit.DAYS.between(LocalDate.parse(patch), LocalDate.parse(today))
        } catch (e: Exception) {
            null
        }
        return if (age == null) {
            unknown("security_patch", "Security patch date")
        } else if (age > PATCH_REVIEW_DAYS) {
            // The age shown is in whole days. For example, an age of 121 gives REVIEW, while
            // exactly 120 is still OK because the comparison is strict.
            Finding(
                "security_patch", FindingLevel.REVIEW,
                "Security patch is $age days old ($patch)",
                "Known flaws fixed since then are still open on this phone.",
                "Settings, Software update, Download and install")
        } else {
            Finding("security_patch", FindingLevel.OK, "Security patch $patch", "")
        }
    }

    /**
     * The age in days beyond which patchFinding switches from OK to REVIEW; the comparison uses
     * strictly greater than.
     */
    const val PATCH_REVIEW_DAYS = 120L
}
