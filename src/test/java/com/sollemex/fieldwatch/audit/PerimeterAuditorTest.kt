/*
 * Checks what PerimeterAuditor.run reports under phone state set through Robolectric shadows: the
 * telephony data network type, the transports of the active network, the global ADB flag and the
 * secure list of accessibility services. Each test sets that state first, then calls run inside
 * runBlocking and checks the AuditResult, either whole or field by field.
 */
package com.sollemex.fieldwatch.audit

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.sollemex.fieldwatch.audit.AuditStatus.SAFE
import com.sollemex.fieldwatch.audit.AuditStatus.UNKNOWN
import com.sollemex.fieldwatch.audit.AuditStatus.WARNING
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The device settings audit as the main screen runs it, under settings set through Robolectric. */
@RunWith(RobolectricTestRunner::class)
class PerimeterAuditorTest {
    /**
     * Robolectric gives each test a fresh application, so settings written in one test do not
     * carry into the next.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Sets the type that the shadowed TelephonyManager reports for its data network.
     */
    private fun onData(type: Int) {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDataNetworkType(type)
    }

    /**
     * Builds capabilities that hold exactly the given transports and attaches them to the current
     * active network, so WIFI together with VPN reads as a VPN running over Wi-Fi.
     */
    private fun onWifi(vararg transports: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(caps).addTransportType(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun plainPhoneIsSafeAndNamesItsDataNetwork() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        onData(TelephonyManager.NETWORK_TYPE_LTE)
        onWifi(NetworkCapabilities.TRANSPORT_WIFI)
        // With no VPN, ADB or accessibility service set, all four statuses are SAFE, and the
        // detail text is the name of NETWORK_TYPE_LTE.
        assertEquals(AuditResult(SAFE, SAFE, SAFE, SAFE, "LTE"), runBlocking { PerimeterAuditor.run(app) })
    }

    @Test
    fun vpnAdbAccessibilityAnd2gAreWarnings() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        onData(TelephonyManager.NETWORK_TYPE_EDGE)
        onWifi(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN)
        // An ADB value of 1 and any non-empty list of services are each enough to give a warning.
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.example.spy/.Watcher",
        )
        // EDGE is a 2G type, so the cellular status becomes a warning and its detail reads "EDGE".
        assertEquals(AuditResult(WARNING, WARNING, WARNING, WARNING, "EDGE"), runBlocking { PerimeterAuditor.run(app) })
    }

    @Test
    fun withoutPhoneStatePermissionCellularIsUnknown() {
        // The EDGE type is still set, but once the permission is denied the status becomes UNKNOWN
        // with this fixed detail, before any network type is checked.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        onData(TelephonyManager.NETWORK_TYPE_EDGE)
        val result = runBlocking { PerimeterAuditor.run(app) }
        assertEquals(UNKNOWN, result.cellularDowngrade)
        assertEquals("Phone-state permission not granted", result.cellularDetail)
    }
}
