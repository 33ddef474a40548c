/*
 * Sets a few system values through Robolectric, collects a real DeviceSnapshot with the suspend
 * DeviceSnapshotCollector.collect, and judges it with IntegrityRules.evaluate. Findings are keyed
 * by id, so each assertion reads one rule's level, action or title. A second test builds a
 * snapshot by hand to check the rule for an unreadable patch date.
 */
package com.sollemex.fieldwatch.sweep

import android.Manifest
import android.app.Application
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The sweep's phone check: a snapshot read from the (Robolectric) system, judged by IntegrityRules. */
@RunWith(RobolectricTestRunner::class)
class DeviceSnapshotCollectorTest {

    @Test
    fun realSnapshotGivesFindings() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // ADB_ENABLED set to 1 is what drives the "adb" finding to REVIEW.
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        // With this patch date and the test's clock, the "security_patch" finding comes out as
        // REVIEW with the update path as its action.
        ShadowBuild.setVersionSecurityPatch("2020-01-05")
        // The permission is granted so the collector can read the data network type below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // GPRS is reported as a 2G network in the "cellular" finding's title.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_GPRS)

        // collect is a suspend function, so runBlocking waits for it on the test thread.
        val snapshot = runBlocking { DeviceSnapshotCollector.collect(app) }
        val findings = IntegrityRules.evaluate(snapshot).associateBy { it.id }

        assertEquals(app.packageName, snapshot.ownPackage)
        assertEquals(FindingLevel.REVIEW, findings.getValue("adb").level)
        // Nothing in this test sets a screen lock, and the rule judges that as REVIEW.
        assertEquals(FindingLevel.REVIEW, findings.getValue("screen_lock").level)
        val patch = findings.getValue("security_patch")
        assertEquals(FindingLevel.REVIEW, patch.level)
        assertEquals("Settings, Software update, Download and install", patch.action)
        assertEquals("On a 2G network (GPRS)", findings.getValue("cellular").title)
    }

    @Test
    fun unreadablePatchDateIsUnknown() {
        // Every field other than today and securityPatch keeps its default. A null patch date
        // gives UNKNOWN rather than a judged level.
        val findings = IntegrityRules.evaluate(DeviceSnapshot(today = "2026-12-18", securityPatch = null))
        assertEquals(FindingLevel.UNKNOWN, findings.single { it.id == "security_patch" }.level)
    }
}
