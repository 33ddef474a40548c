/*
 * Builds one DeviceSnapshot per call by first running PerimeterAuditor, then reading connectivity,
 * settings, system services, the CA keystore and system properties on the Default dispatcher. Each
 * read is wrapped so that an exception becomes null, which the snapshot carries as unknown, and
 * helpers such as secureInt, systemProperty and globalFlag build that rule into their return
 * types. The active network's capabilities and link properties are fetched once and shared by the
 * VPN, proxy, private-DNS, Wi-Fi-security and captive-portal fields. The cellular fields come from
 * the audit result, so they always agree with what the perimeter audit reported.
 */
package com.sollemex.fieldwatch.sweep

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.hardware.biometrics.BiometricManager
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.view.Display
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import com.sollemex.fieldwatch.audit.AuditStatus
import com.sollemex.fieldwatch.audit.PerimeterAuditor
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.time.LocalDate
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Assembles a [DeviceSnapshot] straight from the OS. It only adapts raw system APIs into the pure value that is
 * judged later, so everything rule-shaped stays testable on the JVM while the plumbing stays framework-bound.
 *
 * Reads are best-effort end to end. A probe that throws or whose source isn't available is reported as
 * **unknown** (`null` in the snapshot) rather than crashing the sweep or being assumed clean. Beyond the context
 * it queries the same network posture the perimeter audit reads, plus a few device posture reads: accessibility /
 * device-admin / (user-installed) keyboard inventory, global debug flags, keyguard state, and the security patch.
 */
object DeviceSnapshotCollector {

    /**
     * Switches to Dispatchers.Default so that the many synchronous system-service reads below
     * don't run on the caller's thread; the whole snapshot is built inside that one context and
     * returned as its value.
     */
    suspend fun collect(context: Context): DeviceSnapshot = withContext(Dispatchers.Default) {
        // The audit runs before any field is read, and only its cellular status and detail are
        // used below. It is not wrapped in attempt, so an exception from it escapes collect
        // instead of becoming unknown.
        val audit = PerimeterAuditor.run(context)
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val active = runCatching { cm?.activeNetwork }.getOrNull() // null when nothing is active
        // caps and props stay null when there is no connectivity service or no active network, or
        // when the lookup throws. Every network field then reads as null, except networkKnown,
        // which becomes false, and wifiSecurity, which becomes UNKNOWN.
        val caps = runCatching { cm?.getNetworkCapabilities(active) }.getOrNull()
        // props feeds both httpProxy and privateDnsActive; isPrivateDnsActive exists only
        // from API 28, which is why that field has a version guard.
        val props = runCatching { cm?.getLinkProperties(active) }.getOrNull()

        // Arguments are evaluated left to right, and each probe is independent, so one failing
        // read never stops the others from being taken.
        DeviceSnapshot(
            today = LocalDate.now().toString(),
            accessibilityServices = attempt { accessibilityServices(context) },
            notificationListeners = attempt {
                // The raw secure-setting string goes through the same IntegrityRules parser that
                // accessibilityServices uses; a throw from the read or the parse makes the field
                // null.
                IntegrityRules.parseComponentList(
                    Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners"),
                )
            },
            deviceAdmins = attempt {
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // activeAdmins is null when no admin is active, so orEmpty reports that case as an
                // empty list rather than unknown; each component is flattened to its short
                // package/class form.
                dpm.activeAdmins.orEmpty().map { it.flattenToShortString() }
            },
            userCaCertificates = attempt { userCertificates() },
            adbEnabled = globalFlag(context, Settings.Global.ADB_ENABLED),
            adbWifiEnabled = globalFlag(context, "adb_wifi_enabled"),
            developerOptions = globalFlag(context, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED),
            deviceSecure = attempt {
                (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure
            },
            securityPatch = Build.VERSION.SECURITY_PATCH,
            networkKnown = caps != null,
            vpnActive = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            // Any default-scheme proxy from link properties: "host:port", else the PAC URL.
            httpProxy = props?.httpProxy?.let { proxy ->
                proxy.host?.takeIf { it.isNotBlank() }?.let { "$it:${proxy.port}" }
                    ?: proxy.pacFileUrl?.toString()?.takeIf { it.isNotBlank() }
            },
            privateDnsActive = if (props != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) props.isPrivateDnsActive else null,
            wifiSecurity = wifiSecurity(caps),
            captivePortal = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
            activeRecordings = attempt {
                (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).activeRecordingConfigurations.size
            },
            extraDisplays = attempt {
                // The cast is unchecked, so a missing service throws inside attempt and the field
                // becomes null; nameless displays get a fixed label so each display still yields
                // one entry.
                val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                // DEFAULT_DISPLAY (id 0) is the phone's own screen; anything beyond it is an outbound screen-cast.
                dm.displays.filter { it.displayId != Display.DEFAULT_DISPLAY }
                    .map { it.name ?: "Unnamed display" }
            },
            cellular2g = when (audit.cellularDowngrade) {
                // Maps the audit's three-state status onto a nullable Boolean. Because this when
                // is used as an expression, a new AuditStatus constant must get a branch here
                // before the code compiles.
                AuditStatus.WARNING -> true
                AuditStatus.SAFE -> false
                AuditStatus.UNKNOWN -> null
            },
            cellularLabel = audit.cellularDetail,
            // Tamper-evidence posture, read fresh.
            ownPackage = context.packageName,
            bootState = systemProperty("ro.boot.verifiedbootstate"),
            bootFlashLocked = systemProperty("ro.boot.flash.locked"),
            bootVbmetaState = systemProperty("ro.boot.vbmeta.device_state"),
            storageEncryption = attempt { storageEncryption(context) },
            addedKeyboards = attempt { addedKeyboards(context) },
            lockScreenShowsPrivateNotifications = attempt {
                // Any nonzero stored value counts as showing private content and 0 as hiding it,
                // while an absent key stays null through secureInt.
                secureInt(
                    context,
                    "lock_screen_allow_private_notifications",
                )?.let { it != 0 }
            },
            screenTimeoutSeconds = runCatching { Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT) / 1000 }
                .getOrNull(),
            profileCount = attempt { (context.getSystemService(Context.USER_SERVICE) as UserManager).userProfiles.size },
            biometricEnrolled = attempt { biometricEnrolled(context) },
        )
    }

    /** Runs a probe, returning null (= "unknown") if it throws. */
    private inline fun <T> attempt(read: () -> T): T? = runCatching { read() }.getOrNull()

    /**
     * A [Settings.Secure] int, or null when the key is absent. Reading this secure setting typically throws
     * [Settings.SettingNotFoundException] on an unset value; null is the legitimate "unknown" answer either way.
     */
    internal fun secureInt(context: Context, key: String): Int? = try {
        // getInt without a default throws SettingNotFoundException for a missing key. Any other
        // exception reaches the caller, and the one call in this object sits inside attempt.
        Settings.Secure.getInt(context.contentResolver, key)
    } catch (e: Settings.SettingNotFoundException) {
        null
    }

    /**
     * Read a `ro.*` Android system property through a reflective `android.os.SystemProperties.get`. The call is
     * wrapped to degrade to `null` — and thus to "unknown" — if the lookup fails or the value is unreadable. A
     * blank value is treated as unset and also reads as null.
     */
    internal fun systemProperty(key: String): String? = runCatching {
        // SystemProperties is not in the public SDK, so its static get(String) is looked up by
        // name and invoked with a null receiver.
        val systemProperties = Class.forName("android.os.SystemProperties")
        val get = systemProperties.getMethod("get", String::class.java)
        (get.invoke(null, key) as? String)?.takeIf { it.isNotBlank() }
    }.getOrNull()

    /**
     * Whether on-device storage encryption is active, as the platform reports it directly; an unrecognized status
     * maps to [StorageEncryption.UNREADABLE] rather than a false "clean".
     */
    internal fun storageEncryption(context: Context): StorageEncryption {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // ACTIVE and ACTIVE_PER_USER both map to ACTIVE, so readers of the snapshot can't tell
        // them apart, while DEFAULT_KEY stays a separate value. The unchecked cast above throws if
        // the service is absent.
        return when (dpm.storageEncryptionStatus) {
            DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE -> StorageEncryption.INACTIVE
            DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE -> StorageEncryption.ACTIVE
            DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY -> StorageEncryption.DEFAULT_KEY
            DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER -> StorageEncryption.ACTIVE
            DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED -> StorageEncryption.UNSUPPORTED
            else -> StorageEncryption.UNREADABLE
        }
    }

    /**
     * User-added keyboards: enabled input methods from a **non-system** package. Keyboards shipped as system apps
     * never show here. `packageName` is the join key and uniqueness guard.
     */
    internal fun addedKeyboards(context: Context): List<Keyboard> {
        val pm = context.packageManager
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // An IME without serviceInfo or applicationInfo is dropped rather than reported.
        // distinctBy keeps the first entry per package, so an app with two enabled input methods
        // appears once.
        return imm.enabledInputMethodList
            .mapNotNull { ime ->
                val app = ime.serviceInfo?.applicationInfo ?: return@mapNotNull null
                // Skip anything with a system flag: factory (FLAG_SYSTEM) or a system app update (FLAG_UPDATED_SYSTEM_APP).
                if ((app.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                    return@mapNotNull null
                }
                // If loading the label throws, it falls back to the package name, so every entry
                // has a label.
                Keyboard(
                    label = runCatching { ime.loadLabel(pm).toString() }.getOrDefault(app.packageName),
                    packageName = app.packageName,
                )
            }
            .distinctBy { it.packageName }
    }

    /**
     * Biometric enrollment via the public `BiometricManager`. On R+ the weak-biometric authenticator set is
     * queried; before that the no-argument form is used.
     *
     * [BiometricManager.BIOMETRIC_SUCCESS] ⇒ enrolled. [BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED] or
     * [BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE] ⇒ not enrolled. Any other status (or a pre-Q device) is a
     * legitimately-unknown answer → `null`.
     */
    internal fun biometricEnrolled(context: Context): Boolean? {
        // Before Q (API 29) this reports unknown instead of guessing, and a missing service also
        // gives null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val bm = context.getSystemService(Context.BIOMETRIC_SERVICE) as? BiometricManager ?: return null
        // BIOMETRIC_WEAK accepts Class 2 or stronger sensors, so an enrolled biometric of either
        // class counts.
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK
        val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            bm.canAuthenticate(authenticators)
        } else {
            bm.canAuthenticate() // pre-R only offers the no-argument form
        }
        // For example, a device with a sensor but nothing enrolled gives NONE_ENROLLED and so
        // false, while HW_UNAVAILABLE or any other status falls through to null.
        return when (status) {
            BiometricManager.BIOMETRIC_SUCCESS -> true
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> false
            else -> null
        }
    }

    /** A global developer-settings flag; any value other than "0" → enabled, absent → disabled. Unknown if the setting can't be read. */
    internal fun globalFlag(context: Context, key: String): Boolean? = runCatching {
        // getString returns null for a missing key. For example, "1" gives true, "0" gives false,
        // an unset key gives false, and only a throwing read gives null.
        val value = Settings.Global.getString(context.contentResolver, key)
        value != null && value != "0"
    }.getOrNull()

    /** Enabled accessibility services, flattened to component strings ("pkg/cls"). Throws on a read failure. */
    internal fun accessibilityServices(context: Context): List<String> {
        val fromSetting = IntegrityRules.parseComponentList(
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
        )
        // The safe cast means a missing accessibility manager yields an empty list, not a failure.
        val fromManager = (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)
            ?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            ?.mapNotNull { it.id }
            .orEmpty()
        // Manager-reported services whose package the setting already lists are dropped, so one service
        // isn't counted twice.
        val settingPackages = fromSetting.map { IntegrityRules.packageOf(it) }.toSet()
        // Example: the setting lists a.b/.Svc and the manager reports a.b/.Svc and c.d/.Other, so
        // only c.d/.Other is appended and the result has two entries. Because the filter matches
        // on package, any other service from an already-listed package is dropped too.
        return fromSetting + fromManager.filter { IntegrityRules.packageOf(it) !in settingPackages }
    }

    /** User-installed (non-system) CA cert subjects. Throws if the keystore can't be read. */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    internal fun userCertificates(): List<String> {
        // AndroidCAStore holds both system and user roots, and load(null) must run before its
        // aliases can be listed. Aliases with the user: prefix are the user-installed roots.
        val ks = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
        // An entry that isn't an X509Certificate, or that has no subject, is reported by its alias
        // instead.
        return Collections.list(ks.aliases())
            .filter { it.startsWith("user:") } // user-installed roots only
            .map { alias ->
                (ks.getCertificate(alias) as? X509Certificate)?.subjectX500Principal?.name ?: alias
            }
    }

    /**
     * Order matters. Null caps gives UNKNOWN, and a non-Wi-Fi transport gives NOT_WIFI even on
     * older releases. Only Wi-Fi on S (API 31) and later exposes a WifiInfo with a security type
     * through transportInfo.
     */
    internal fun wifiSecurity(caps: NetworkCapabilities?): WifiSecurity {
        if (caps == null) return WifiSecurity.UNKNOWN
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return WifiSecurity.NOT_WIFI
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return WifiSecurity.UNKNOWN
        val info = caps.transportInfo as? WifiInfo ?: return WifiSecurity.UNKNOWN
        // Any type other than WEP, OPEN or UNKNOWN, such as WPA2 personal, WPA3 SAE or enterprise,
        // counts as ENCRYPTED.
        return when (info.currentSecurityType) {
            WifiInfo.SECURITY_TYPE_WEP -> WifiSecurity.WEP
            WifiInfo.SECURITY_TYPE_OPEN -> WifiSecurity.OPEN
            WifiInfo.SECURITY_TYPE_UNKNOWN -> WifiSecurity.UNKNOWN
            else -> WifiSecurity.ENCRYPTED
        }
    }
}
