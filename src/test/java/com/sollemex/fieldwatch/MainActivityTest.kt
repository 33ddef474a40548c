/*
 * Drives the main screen as a user does: the vault is opened (from the lock screen, or through
 * VaultManager as LockActivity does), MainActivity is started, and its own views, dialogs and
 * toasts are used and read back. Room, the vault's stand-ins and the scanners' shadows are real;
 * background writes are waited for by idling the main looper until the screen shows the result.
 */
package com.sollemex.fieldwatch

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.TimePickerDialog
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sollemex.fieldwatch.cadence.todayString
import com.sollemex.fieldwatch.data.AccessEvent
import com.sollemex.fieldwatch.data.AppDatabase
import com.sollemex.fieldwatch.data.Incident
import com.sollemex.fieldwatch.host.AndroidKeyStoreStandIn
import com.sollemex.fieldwatch.lock.AutoLock
import com.sollemex.fieldwatch.vault.VaultManager
import com.sollemex.fieldwatch.watch.UnlockJournal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowToast

/**
 * Under Robolectric the main looper only advances when a test idles it, which is why nearly every
 * action below is followed by idle, idleFor or waitFor.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The application context that vault calls, preferences and the system-service shadows in
     * these tests go through.
     */
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every activity built by start or by hand is recorded so tearDown can drive it down. Tests
     * that start MainActivity twice leave both here.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * The screen the view helpers read from. start reassigns it, so after a second start every
     * helper targets the newer activity.
     */
    private lateinit var a: MainActivity

    /**
     * VaultManager, AutoLock and UnlockJournal are reached statically, so whatever they hold can
     * outlive one test in the same process. Resetting them first keeps an earlier test's vault or
     * pending lock out of this one.
     */
    @Before fun setUp() {
        AndroidKeyStoreStandIn.register()
        AutoLock.expireNow()
        VaultManager.forgetOpenDatabase()
        UnlockJournal.rotateAndList(app) // drop a store cached by an earlier test
    }

    @After fun tearDown() {
        // runCatching because some tests have already paused, stopped or finished an activity, as
        // the lock tests do. Driving the lifecycle again on those must not fail the teardown or
        // skip the remaining controllers.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        AutoLock.expireNow()
        // Blocks until the vault has closed, so the next test's createVault or unlockVault does
        // not meet a database that is still closing.
        runBlocking { VaultManager.awaitClosed() }
    }

    // --- helpers ---

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 600 times, each round draining the main looper and then sleeping 10 ms, which
     * gives background work roughly six seconds. The failure message carries the latest toast
     * because refused or failed actions are reported there.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(600) { idle(); if (what()) return; Thread.sleep(10) }
        throw AssertionError("timed out; last toast: ${toast()}")
    }

    /**
     * Valid only while a vault is open. The !! throws once a lock has cleared
     * VaultManager.database, which is the state assertLocked waits for.
     */
    private val db: AppDatabase get() = VaultManager.database!!

    /** Opens a new vault as the lock screen would and starts the main screen on it. */
    private fun open(): MainActivity {
        // Every test vault uses this passphrase. notesAfterLock and the relock tests reopen with
        // the same string.
        runBlocking { VaultManager.createVault(app, "pass phrase") }
        return start(Intent(app, MainActivity::class.java))
    }

    private fun start(intent: Intent): MainActivity {
        // setup() drives create, start, resume and visible. The controller is kept for tearDown,
        // and a is pointed at the new screen.
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controllers += c
        a = c.get()
        // Drains work the activity posted while starting, so the first assertions see the loaded
        // screen.
        idle()
        return a
    }

    /**
     * requireViewById throws if the id is not in the current layout, so a wrong panel fails at the
     * lookup rather than at a later assertion.
     */
    private fun <T : View> v(id: Int): T = a.requireViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun click(id: Int) { v<View>(id).performClick(); idle() }
    /**
     * There is no idle here. The search assertions right after type rely on the list updating
     * within setText, while form tests click a button, which idles, before reading back.
     */
    private fun type(id: Int, s: String) = v<EditText>(id).setText(s)
    private fun title() = text(R.id.screenTitle)
    /**
     * Setting selectedItemId fires the bar's selection listener the same way a tap does.
     */
    private fun nav(item: Int) { v<BottomNavigationView>(R.id.bottomNav).selectedItemId = item; idle() }
    /**
     * Returns the latest toast text, or null. ShadowToast.reset clears it, so a repeated identical
     * message can still be told apart from no message at all.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * The cast fails if the newest dialog is not an androidx AlertDialog. For that reason the
     * travel test reads its TimePickerDialog through ShadowDialog directly.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Also idles, so the button's handler and any work it posts get to run.
     */
    private fun positive() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    /**
     * A depth-first, pre-order walk that yields the view itself first and then each child subtree
     * in child order. That order is what makes shown() read top to bottom.
     */
    private fun View.views(): Sequence<View> = sequence {
        yield(this@views)
        if (this@views is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).views())
    }

    /**
     * Only a view's own visibility is checked, so a visible TextView inside a GONE parent is still
     * listed. Buttons count too, since a Button is a TextView.
     */
    private fun texts(view: View) = view.views().filterIsInstance<TextView>()
        .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }.toList()

    /**
     * Joins the texts with newlines. An assertion such as "…amy\nfirst note\nEvidence: inbox"
     * therefore holds only when those texts are consecutive visible TextViews.
     */
    private fun shown(id: Int) = texts(v(id)).joinToString("\n")

    /** The row (inside a list container) holding a text view with [needle] in it. */
    private fun row(container: Int, needle: String): View {
        // first throws NoSuchElementException when no text contains the needle, so a missing row
        // fails here.
        val hit = v<View>(container).views().filterIsInstance<TextView>().first { it.text.contains(needle) }
        // Climbs from the matching text through its parents until it reaches the view whose parent
        // is the container. The result is the container's direct child that holds the hit.
        return generateSequence(hit as View) { it.parent as? View }.first { it.parent === v<View>(container) }
    }

    /**
     * Opens the tools dialog and taps the list entry at index. bottomNavToolsAndBack checks this
     * order: 0 travel, 1 checklist, 2 access history, 3 Bluetooth, 4 local network, 5 settings
     * audit, 6 third-party notices.
     */
    private fun tool(index: Int) {
        click(R.id.toolsButton)
        val list = dialog().listView
        // performItemClick needs a row view, so one is built from the adapter for that position.
        // The click then does not depend on which children the list has laid out.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        idle()
    }

    /**
     * Inserts straight through the DAO with id 0, skipping the form's date and text checks.
     * Arguments follow the Incident constructor order used here: date, platform, handle, text, an
     * empty string, then the follow-up flag.
     */
    private fun note(date: String, handle: String, text: String, platform: String = "", followUp: Boolean = false) =
        runBlocking { db.incidentDao().insert(Incident(0, date, platform, handle, text, "", followUp)) }

    // --- opening, navigation, tools ---

    @Test fun unlockOnTheLockScreenOpensHomeAndMovesWatchJournalsIntoNotes() {
        // Recorded before any vault exists, so the only way this entry can reach Notes is through
        // the unlock that follows.
        UnlockJournal.recordFailure(app) // a failed unlock seen while the vault was closed
        // Marks the device as secure before the phone-lock button is pressed. The next lines
        // expect that press to start an activity for a result.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val lock = Robolectric.buildActivity(LockActivity::class.java).setup().also { controllers += it }.get()
        lock.requireViewById<View>(R.id.phoneLockButton).performClick()
        val asked = shadowOf(lock).nextStartedActivityForResult
        // Answers that request with RESULT_OK. The lock screen starts MainActivity only
        // afterwards, and the wait peeks at the queue so the intent stays there for start to
        // consume.
        shadowOf(lock).receiveResult(asked.intent, Activity.RESULT_OK, null)
        waitFor { shadowOf(lock).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        start(shadowOf(lock).nextStartedActivity)

        assertEquals("Field Watch", title())
        assertEquals(View.VISIBLE, v<View>(R.id.homePanel).visibility)
        // The toast reports one watch record, the failure recorded above, as having been moved
        // into Notes.
        waitFor { toast() == "Saved 1 watch record(s) to Notes." }
        nav(R.id.tabIncidentsButton)
        waitFor { shown(R.id.incidentListContainer).contains("Sweep") }
    }

    @Test fun bottomNavToolsAndBack() {
        open()
        // Each tab must set the title. Home comes last, so the tool loop below starts from the
        // home panel.
        listOf(R.id.tabSweepButton to "Sweep", R.id.tabResourcesButton to "Resources",
            R.id.tabIncidentsButton to "Notes", R.id.tabHomeButton to "Field Watch").forEach { (item, name) ->
            nav(item)
            assertEquals(name, title())
        }
        assertEquals(View.VISIBLE, v<View>(R.id.homePanel).visibility)
        val panels = listOf(R.id.safeStartPanel, R.id.cadencePanel, R.id.accessLogPanel, R.id.blePanel,
            R.id.netPanel, R.id.auditPanel)
        listOf("Travel & latest start", "Security checklist", "Access history", "Bluetooth observations",
            "Local network", "Device settings audit").forEachIndexed { i, name ->
            tool(i)
            assertEquals(name, title())
            assertEquals(View.VISIBLE, v<View>(panels[i]).visibility)
            a.onBackPressedDispatcher.onBackPressed()
            idle()
            assertEquals("Field Watch", title())
        }
        // A tool opened from the Sweep goes back to the Sweep.
        nav(R.id.tabSweepButton)
        // Opens Bluetooth from the Sweep's own link instead of the tools dialog, so back must lead
        // to the Sweep.
        v<View>(R.id.sweepContainer).views().filterIsInstance<TextView>()
            .first { it.text == a.getString(R.string.sweep_open_bluetooth) }.performClick()
        assertEquals("Bluetooth observations", title())
        a.onBackPressedDispatcher.onBackPressed()
        // No idle runs before this check, so it relies on the title changing during the click and
        // back calls themselves.
        assertEquals("Sweep", title())
        // Back from a top-level tab returns to Home too.
        nav(R.id.tabIncidentsButton)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("Field Watch", title())

        // Index 6 shows the notices. The dialog's ScrollView must hold a TextView whose text
        // equals the raw resource exactly.
        tool(6)
        val notices = a.resources.openRawResource(R.raw.third_party_notices).bufferedReader().use { it.readText() }
        val body = (dialog().window!!.decorView.views().first { it is ScrollView } as ScrollView).getChildAt(0)
        assertEquals(notices, (body as TextView).text.toString())
    }

    // --- notes ---

    @Test fun notesSaveRefuseEditDeleteAndShare() {
        open()
        nav(R.id.tabIncidentsButton)
        // Month 13 and day 40 make the date invalid, so the save is refused even though a note was
        // typed.
        type(R.id.incidentDateInput, "2024-13-40"); type(R.id.incidentDescInput, "a note")
        click(R.id.incidentSaveButton)
        assertEquals("Enter a valid date and a note. Alias and platform are optional.", toast())
        // A valid date with a note that is only a space is refused the same way, so a blank note
        // counts as empty.
        type(R.id.incidentDateInput, "2024-05-01"); type(R.id.incidentDescInput, " ")
        // Clears the first refusal. The assertion after the next click then proves a second toast
        // was shown, rather than reading the old one.
        ShadowToast.reset()
        click(R.id.incidentSaveButton)
        assertEquals("Enter a valid date and a note. Alias and platform are optional.", toast())

        type(R.id.incidentPlatformInput, "Email"); type(R.id.incidentHandleInput, "amy")
        type(R.id.incidentDescInput, "first note"); type(R.id.incidentEvidenceInput, "inbox")
        click(R.id.incidentSaveButton)
        // After a save, the description is emptied and the date resets to today instead of staying
        // at 2024-05-01.
        waitFor { shown(R.id.incidentListContainer).contains("first note") }
        assertEquals("", text(R.id.incidentDescInput))
        assertEquals(todayString(), text(R.id.incidentDateInput))
        assertTrue(shown(R.id.incidentListContainer).contains("2024-05-01  ·  Email  ·  amy\nfirst note\nEvidence: inbox"))

        // Edit loads the note back into the form, puts the save button in update mode and shows
        // cancel. Saving then replaces the note rather than adding a second one.
        row(R.id.incidentListContainer, "first note").requireViewById<View>(R.id.rowEditButton).performClick()
        assertEquals("first note", text(R.id.incidentDescInput))
        assertEquals("Update incident", text(R.id.incidentSaveButton))
        assertEquals(View.VISIBLE, v<View>(R.id.incidentCancelEditButton).visibility)
        type(R.id.incidentDescInput, "edited note")
        click(R.id.incidentSaveButton)
        waitFor { shown(R.id.incidentListContainer).contains("edited note") }
        assertFalse(shown(R.id.incidentListContainer).contains("first note"))
        assertEquals("Save incident", text(R.id.incidentSaveButton))

        val share = row(R.id.incidentListContainer, "edited note").requireViewById<TextView>(R.id.rowQrButton)
        assertEquals("Share", share.text.toString())
        // Checking "Include note text" must put the note into the preview's first EditText.
        share.performClick(); idle()
        val preview = dialog().window!!.decorView
        preview.views().filterIsInstance<CheckBox>().first { it.text == "Include note text" }.isChecked = true
        assertTrue(preview.views().filterIsInstance<EditText>().first().text.contains("edited note"))
        dialog().dismiss()

        row(R.id.incidentListContainer, "edited note").requireViewById<View>(R.id.rowDeleteButton).performClick()
        idle()
        // Cancelling the delete confirmation keeps the note. Only the positive button removes it,
        // after which the empty-filter message is the whole list.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(shown(R.id.incidentListContainer).contains("edited note"))
        row(R.id.incidentListContainer, "edited note").requireViewById<View>(R.id.rowDeleteButton).performClick()
        idle()
        positive()
        waitFor { shown(R.id.incidentListContainer) == "No notes match these filters." }
    }

    @Test fun notesSearchFollowUpHandleFilterGroupingAndAppData() {
        open()
        // Five notes: two under one handle, inserted in reverse date order, one of them flagged
        // for follow-up; one with no handle; and one whose platform is "Sweep baseline", which the
        // grouped list treats as app data.
        note("2024-03-02", "zed", "zed later")
        note("2024-03-01", "zed", "zed earlier", followUp = true)
        note("2024-03-05", "", "no alias")
        note("2024-03-04", "amy", "amy note", platform = "Chat")
        note("2024-03-06", "base", "baseline data", platform = "Sweep baseline")
        nav(R.id.tabIncidentsButton)
        waitFor { shown(R.id.incidentListContainer).contains("amy note") }
        val grouped = shown(R.id.incidentListContainer)
        // Expected grouping puts the no-handle group first, then handles alphabetically, each with
        // a count. Within the two-note group the 03-01 note precedes the 03-02 one despite
        // insertion order, so notes sort by date.
        assertTrue(grouped, Regex("(?s)\\(no handle\\)  \\(1\\).*amy  \\(1\\).*zed  \\(2\\).*zed earlier.*zed later").containsMatchIn(grouped))
        assertFalse(grouped.contains("baseline data"))
        // The follow-up flag shows as ⚡ before the date.
        assertTrue(grouped.contains("⚡ 2024-03-01"))

        // An upper-case search still matches the "Chat" platform, so search ignores case and
        // covers platforms. The filter keeps only group headers, which end in ")", and drops the
        // app-data toggle, which also does.
        type(R.id.incidentSearchInput, "CHAT")
        assertEquals(listOf("amy  (1)"), texts(v(R.id.incidentListContainer)).filter { it.endsWith(")") && !it.contains("app data") })
        type(R.id.incidentSearchInput, "")
        // Follow-up only keeps the flagged note and hides its unflagged sibling.
        v<CheckBox>(R.id.followUpOnlyCheck).isChecked = true
        assertTrue(shown(R.id.incidentListContainer).contains("zed earlier"))
        assertFalse(shown(R.id.incidentListContainer).contains("zed later"))
        v<CheckBox>(R.id.followUpOnlyCheck).isChecked = false

        val spinner = v<Spinner>(R.id.incidentFilterSpinner)
        // The spinner lists the handles that have notes, sorted, after the grouped entry. The
        // blank handle and the app-data note's handle are absent while app data is hidden.
        assertEquals(listOf("All handles (grouped)", "amy", "zed"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        // Position 2 is the two-note handle, so the list switches to its numbered, in-order view.
        spinner.setSelection(2); idle()
        assertTrue(shown(R.id.incidentListContainer).startsWith("2 incident(s) logged for zed, in order."))
        spinner.setSelection(0); idle()

        // The toggle label carries the hidden count. Once app data is shown, that note's handle
        // also joins the spinner, sorting between the other two at position 2.
        val toggle = v<View>(R.id.incidentListContainer).views().filterIsInstance<TextView>()
            .first { it.text == "Show app data notes (1)" }
        toggle.performClick(); idle()
        assertTrue(shown(R.id.incidentListContainer).contains("baseline data"))
        assertTrue(shown(R.id.incidentListContainer).contains("Hide app data notes (1)"))
        assertEquals("base", spinner.getItemAtPosition(2))
    }

    @Test fun quickCaptureRefusesAnEmptyNoteAndSavesOne() {
        open()
        nav(R.id.tabIncidentsButton)
        // The dialog must stay open on a refused save. An AlertDialog's positive button would
        // otherwise dismiss it.
        click(R.id.notesQuickNoteButton)
        val d = dialog()
        positive()
        assertEquals("Add at least one line. Alias is optional.", toast())
        assertTrue(d.isShowing)
        d.findViewById<EditText>(R.id.quickHandleInput)!!.setText("bob")
        d.findViewById<EditText>(R.id.quickNoteInput)!!.setText("seen at the gate")
        positive()
        waitFor { !d.isShowing }
        waitFor { shown(R.id.incidentListContainer).contains("seen at the gate") }
        // Quick notes are dated today with an empty platform, which leaves nothing between the
        // first two separators.
        assertTrue(shown(R.id.incidentListContainer).contains("${todayString()}  ·    ·  bob"))
    }

    // --- checklist, access history ---

    @Test fun securityChecklistListsOverdueFirstAndMarksDone() {
        open()
        tool(1)
        // Waits until the weekly list has more than one row before reading it.
        waitFor { v<LinearLayout>(R.id.weeklyContainer).childCount > 1 }
        val weekly = v<LinearLayout>(R.id.weeklyContainer)
        // Keeps item labels only, dropping the button text and the "Last done" line. labels() is
        // therefore one entry per weekly item, in row order.
        val labels = { texts(weekly).filter { it != "Mark done" && !it.startsWith("Last done") } }
        // On a fresh vault nothing has been done, so every weekly item carries the ⚠ overdue
        // prefix. After-incident items never do.
        assertTrue(labels().all { it.startsWith("⚠ ") })
        assertTrue(texts(v(R.id.afterIncidentContainer)).none { it.startsWith("⚠ ") })
        assertTrue(texts(v(R.id.monthlyContainer)).isNotEmpty())
        assertTrue(texts(v(R.id.quarterlyContainer)).isNotEmpty())
        val first = labels().first()
        // Marking the top item done must move it to the bottom without the prefix, dated today.
        // The new top row stays in the error colour.
        weekly.getChildAt(0).requireViewById<View>(R.id.markDoneButton).performClick()
        waitFor { labels().last() == first.removePrefix("⚠ ") }
        val doneRow = weekly.getChildAt(weekly.childCount - 1)
        assertEquals("Last done: ${todayString()}", doneRow.requireViewById<TextView>(R.id.itemMeta).text.toString())
        assertEquals(ContextCompat.getColor(a, R.color.errorRed), weekly.getChildAt(0).requireViewById<TextView>(R.id.itemLabel).currentTextColor)
    }

    @Test fun accessHistoryListsEventsWithFailuresInRed() {
        open()
        // The timestamp is one second ahead of now, so this event sorts above the vault-creation
        // event, newest first. Its count of 3 becomes the number in the label.
        runBlocking { db.accessEventDao().insert(AccessEvent(type = "FAILED_ATTEMPTS_SUMMARY", timestampMillis = System.currentTimeMillis() + 1000, count = 3)) }
        tool(2)
        waitFor { shown(R.id.accessEventListContainer).contains("failed") }
        val rows = v<LinearLayout>(R.id.accessEventListContainer)
        val failed = rows.getChildAt(0).requireViewById<TextView>(R.id.eventLabel)
        assertEquals("⚠ 3 failed unlock attempt(s) before this", failed.text.toString())
        assertEquals(ContextCompat.getColor(a, R.color.errorRed), failed.currentTextColor)
        assertEquals("Vault created", rows.getChildAt(1).requireViewById<TextView>(R.id.eventLabel).text.toString())
    }

    // --- Bluetooth ---

    private fun advert(address: String, ad: ByteArray, rssi: Int): ScanResult {
        // parseFromBytes is not part of the public ScanRecord API, so it is reached by reflection.
        // invoke takes null because the method is static.
        val record = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
            .apply { isAccessible = true }.invoke(null, ad) as ScanRecord
        // Each advert uses its own address, so each becomes its own device row.
        val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(address)
        return ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
    }

    /**
     * Raw advertisement payloads for advert. The list test expects the first to appear as the
     * amber row. It expects the second to be counted among the hidden recognized formats until the
     * filter is toggled.
     */
    private val tracker = byteArrayOf(30, 0xFF.toByte(), 0x4C, 0x00, 0x12, 0x19, 0x10) + ByteArray(24) { (it + 1).toByte() }
    private val nearbyInfo = byteArrayOf(7, 0xFF.toByte(), 0x4C, 0x00, 0x10, 0x02, 0x0B, 0x1C)

    @Test fun bluetoothScanRefusalsAreEachHandled() {
        // Unsupported Bluetooth must be reported by toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        open()
        tool(3)
        click(R.id.bleScanToggleButton)
        assertEquals("This device doesn't support Bluetooth.", toast())
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)

        // Starts a second MainActivity now that support is on. From here on, a points at it.
        start(Intent(app, MainActivity::class.java))
        tool(3)
        click(R.id.bleScanToggleButton)
        val asked = shadowOf(a).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED for every permission asked for, which must
        // produce the permission toast instead of a scan.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { -1 })
        idle()
        assertEquals("BLE scan needs the permission to run.", toast())

        shadowOf(a.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        click(R.id.bleScanToggleButton)
        // Unlike the list test, this test never enables the adapter. With permissions granted, the
        // toggle then opens the system Bluetooth settings.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun bluetoothListFilterLiveViewLabelSessionsAndClear() {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        open()
        tool(3)
        click(R.id.bleScanToggleButton)
        assertEquals("Stop scan", text(R.id.bleScanToggleButton))
        // single() proves exactly one scan callback was registered. The test then feeds it results
        // as the system would.
        val scan = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert("AA:BB:CC:00:00:01", tracker, -55))
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert("AA:BB:CC:00:00:02", nearbyInfo, -70))
        // Advances the looper clock 800 ms, so work the screen posts with a delay runs before the
        // status and rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        val list = R.id.bleDeviceListContainer
        // The two adverts give one device shown and one recognized format hidden.
        assertTrue(text(R.id.bleStatusText), text(R.id.bleStatusText).startsWith("Scanning… 1 device(s) shown (1 recognized formats hidden)"))
        val header = row(list, "🟡 ").requireViewById<TextView>(R.id.deviceHeader)
        assertEquals(ContextCompat.getColor(a, R.color.warningAmber), header.currentTextColor)

        // The filter toggle also shows the hidden recognized device, giving two headers. Toggling
        // back hides it again.
        click(R.id.bleFilterToggleButton)
        assertEquals("Known formats + unknowns", text(R.id.bleFilterToggleButton))
        assertEquals(2, v<View>(list).views().count { it.id == R.id.deviceHeader })
        click(R.id.bleFilterToggleButton)
        assertEquals(1, v<View>(list).views().count { it.id == R.id.deviceHeader })

        row(list, "🟡 ").performClick(); idle()
        val live = dialog()
        assertEquals("-55 dBm", live.findViewById<TextView>(R.id.liveViewRssi)!!.text.toString())
        // A new result for the same address while the live view is open must update its RSSI in
        // place.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert("AA:BB:CC:00:00:01", tracker, -48))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals("-48 dBm", live.findViewById<TextView>(R.id.liveViewRssi)!!.text.toString())
        live.dismiss(); idle()

        // Saving a label through the flag button replaces the amber marker with 🚩 and the label.
        row(list, "🟡 ").requireViewById<View>(R.id.flagButton).performClick(); idle()
        dialog().findViewById<EditText>(R.id.labelInput)!!.setText("my keys")
        positive()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertTrue(shown(list).contains("🚩 my keys"))

        // Two sessions are saved back to back. Each stores one comparable payload, so only one of
        // the two devices counts.
        listOf("A", "B").forEach { label ->
            click(R.id.bleSaveSessionButton)
            dialog().findViewById<EditText>(R.id.sessionLabelInput)!!.setText(label)
            positive()
            waitFor { toast() == "Saved 1 comparable payload(s) under \"$label\"." }
        }
        // The payload seen in both sessions is reported with the newer session first, followed by
        // the caveat.
        waitFor { shown(list).contains("Matching payload in sessions: B, A. This does not establish movement or tracking.") }

        // After clearing, the label no longer appears in the list.
        click(R.id.bleClearButton)
        assertFalse(shown(list).contains("my keys"))

        // A scan started again after a failure keeps its own two minutes.
        scan.onScanFailed(2); idle()
        click(R.id.bleScanToggleButton)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119))
        assertEquals("Stop scan", text(R.id.bleScanToggleButton))
    }

    // --- local network, device settings audit ---

    /** Wi-Fi as the active network; with [props], the phone on that link (loopback addresses only). */
    private fun wifi(props: LinkProperties? = null) {
        // Every address used is loopback, so the port the test opens is reachable from the scan.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Without props only the transport is set, which is all the audit test needs.
        if (props != null) shadowOf(cm).setLinkProperties(cm.activeNetwork, props)
    }

    /** Answers the permission request the last click made. */
    private fun answerPermissions(granted: Boolean) {
        // 0 is PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED. The shadow's record
        // of the last request supplies the request code and permissions to answer.
        val asked = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { if (granted) 0 else -1 })
        idle()
    }

    /**
     * Header texts of the network rows in display order. The network test compares their prefixes
     * before the colon.
     */
    private fun netHeaders() = v<View>(R.id.netDeviceListContainer).views()
        .filter { it.id == R.id.deviceHeader }.map { (it as TextView).text.toString() }.toList()

    /**
     * Opens the row's flag dialog and saves the label. An empty label is used to remove one.
     */
    private fun netLabel(row: String, label: String) {
        row(R.id.netDeviceListContainer, row).requireViewById<View>(R.id.flagButton).performClick(); idle()
        dialog().findViewById<EditText>(R.id.labelInput)!!.setText(label)
        positive()
    }

    /** The phone on 127.0.0.201/29 (router .202), so the scan walks .202-.206; a camera port listens on .204. */
    @Test fun localNetworkAsksScansSortsFlagsStopsClearsAndFeedsTheSweep() = ServerSocket().use { camera ->
        camera.bind(InetSocketAddress("127.0.0.204", 8554))
        // A /29 prefix spans .200 to .207, and the walk named above covers five of those
        // addresses. That matches the five devices reported later.
        wifi(LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.201"), 29))
            addRoute(RouteInfo(IpPrefix(InetAddress.getByName("0.0.0.0"), 0),
                InetAddress.getByName("127.0.0.202"), null, RouteInfo.RTN_UNICAST))
        })
        open()
        nav(R.id.tabSweepButton)
        // Before any scan, the Sweep shows the network-not-run text.
        assertTrue(shown(R.id.sweepContainer).contains(a.getString(R.string.sweep_network_not_run)))
        nav(R.id.tabHomeButton)
        tool(4)
        click(R.id.netScanToggleButton)
        // The scan asks for NEARBY_WIFI_DEVICES. Refusing it gives a toast and leaves the toggle
        // at Start.
        assertTrue(Manifest.permission.NEARBY_WIFI_DEVICES in shadowOf(a).lastRequestedPermission.requestedPermissions)
        answerPermissions(false)
        assertEquals("Network scan needs the permission to run.", toast())
        assertEquals("Start scan", text(R.id.netScanToggleButton))

        click(R.id.netScanToggleButton)
        // The grant is recorded before the answer, so the activity's own permission check agrees
        // with the granted result.
        shadowOf(a.application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        answerPermissions(true)
        assertEquals("Stop scan", text(R.id.netScanToggleButton))
        // Waits for the Listening status before reaching for the NSD discovery listener below.
        waitFor { text(R.id.netStatusText).startsWith("Listening") }
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val printer = NsdServiceInfo().apply { serviceName = "Office"; serviceType = "_ipp._tcp" }
        nsd.getDiscoveryListeners("_ipp._tcp")!!.single().onServiceFound(printer)
        // The service is found, seven seconds pass on the looper, and only then is it resolved to
        // .205. The Done status is checked after that resolution.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        nsd.getResolveListeners(printer)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "Office"; serviceType = "_ipp._tcp"; hostAddresses = listOf(InetAddress.getByName("127.0.0.205"))
        })
        idle()
        // Five devices, not six: the printer resolved to .205, one of the walked addresses, and
        // shows on that row as Office._ipp._tcp.
        assertEquals("Done. 5 device(s) found.", text(R.id.netStatusText))
        assertEquals("Start scan", text(R.id.netScanToggleButton))
        // Rows sort by category: the camera-port address first in amber, then unrecognized
        // devices, then ordinary ones.
        assertEquals(listOf("🟡 Look at this", "Unrecognized", "Unrecognized", "Ordinary", "Ordinary"),
            netHeaders().map { it.substringBefore(':') })
        val list = shown(R.id.netDeviceListContainer)
        assertTrue(list, list.contains("RTSP video port 8554 (address 127.0.0.204).") && list.contains("127.0.0.204 · last "))
        assertTrue(list, list.contains("ports 8554") && list.contains("Office._ipp._tcp"))

        // Labelling moves the row to the top as 🚩 and renames its flag button to Edit label.
        // Saving an empty label restores the amber marker.
        netLabel("(address 127.0.0.204)", "Landlord's camera")
        assertEquals("🚩 Landlord's camera", netHeaders().first())
        val edit = row(R.id.netDeviceListContainer, "Landlord's camera").requireViewById<TextView>(R.id.flagButton)
        assertEquals("Edit label", edit.text.toString())
        netLabel("Landlord's camera", "")
        assertTrue(netHeaders().first().startsWith("🟡 "))

        // Starting and then stopping again reports Stopped, with the devices from the earlier scan
        // kept.
        click(R.id.netScanToggleButton)
        assertEquals("Stop scan", text(R.id.netScanToggleButton))
        click(R.id.netScanToggleButton)
        assertEquals("Stopped. 5 device(s) found.", text(R.id.netStatusText))
        assertEquals("Start scan", text(R.id.netScanToggleButton))

        nav(R.id.tabSweepButton)
        // The finished scan feeds the camera finding for .204 into the Sweep. The Sweep's network
        // link then opens the panel, where clear empties the list.
        assertTrue(shown(R.id.sweepContainer).contains("• 127.0.0.204: Possible camera or recorder (unverified): RTSP video port 8554"))
        v<View>(R.id.sweepContainer).views().filterIsInstance<TextView>()
            .first { it.text == a.getString(R.string.sweep_open_network) }.performClick(); idle()
        click(R.id.netClearButton)
        assertEquals("No devices seen yet.", shown(R.id.netDeviceListContainer))
    }

    @Test fun deviceSettingsAuditShowsEachCheck() {
        // Wi-Fi without a VPN transport, ADB turned on and an enabled accessibility service set
        // the first three expected lines. EDGE is the cellular type reported once phone state can
        // be read.
        wifi()
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.example.spy/.Watcher")
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_EDGE)
        open()
        tool(5)
        val lines = { listOf(R.id.auditVpnStatusText, R.id.auditAdbStatusText, R.id.auditAccessibilityStatusText,
            R.id.auditCellularStatusText, R.id.auditCellularDetailText).map { text(it) } }
        // Denying the phone-state request leaves the cellular line UNKNOWN with its reason while
        // the other checks still run. The button text returning to Run Audit marks the end of a
        // run.
        click(R.id.runAuditButton)
        answerPermissions(false)
        waitFor { text(R.id.runAuditButton) == "Run Audit" && text(R.id.auditCellularStatusText) == "UNKNOWN" }
        assertEquals(listOf("STATE OK", "REVIEW", "REVIEW", "UNKNOWN", "Phone-state permission not granted"), lines())
        // REVIEW results use the warning colour.
        assertEquals(ContextCompat.getColor(a, R.color.warningAmber), v<TextView>(R.id.auditAdbStatusText).currentTextColor)

        // With the permission granted, a second run reports EDGE and rates it REVIEW.
        shadowOf(a.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        click(R.id.runAuditButton)
        waitFor { text(R.id.runAuditButton) == "Run Audit" && text(R.id.auditCellularStatusText) == "REVIEW" }
        assertEquals(listOf("STATE OK", "REVIEW", "REVIEW", "REVIEW", "EDGE"), lines())
    }

    // --- travel & latest start ---

    @Test fun travelPlanPickCalculateSaveUseAndDelete() {
        open()
        tool(0)
        // Calculating before a departure time is picked is refused.
        click(R.id.safeStartCalculateButton)
        assertEquals("Pick a return departure time first.", toast())
        click(R.id.safeStartDepartureInput)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(18, 30)
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("18:30", text(R.id.safeStartDepartureInput))
        // 600 + 840 minutes is exactly 24 hours. That fails the less-than-24-hours rule and keeps
        // Save disabled.
        type(R.id.safeStartSessionLengthInput, "600"); type(R.id.safeStartBufferInput, "840")
        click(R.id.safeStartCalculateButton)
        assertEquals("Use nonnegative durations totalling less than 24 hours.", toast())
        assertFalse(v<View>(R.id.safeStartSaveButton).isEnabled)
        type(R.id.safeStartSessionLengthInput, "120"); type(R.id.safeStartBufferInput, "30")
        // 18:30 minus 120 minutes minus a 30-minute buffer gives 16:00.
        click(R.id.safeStartCalculateButton)
        assertEquals("16:00", text(R.id.safeStartResultText))
        click(R.id.safeStartSaveButton)
        dialog().findViewById<EditText>(R.id.safeStartLabelInput)!!.setText("Gig")
        positive()
        waitFor { shown(R.id.safeStartEntryListContainer).contains("Gig") }
        assertTrue(shown(R.id.safeStartEntryListContainer).contains("Leave by 18:30 · 120min + 30min buffer → latest start 16:00"))

        // Changing an input replaces the result with a prompt. Use on the saved plan refills the
        // inputs and the result and re-enables Save.
        type(R.id.safeStartBufferInput, "45")
        assertEquals("Calculate with the current values", text(R.id.safeStartResultText))
        row(R.id.safeStartEntryListContainer, "Gig").requireViewById<View>(R.id.entryUseButton).performClick(); idle()
        assertEquals("30", text(R.id.safeStartBufferInput))
        assertEquals("16:00", text(R.id.safeStartResultText))
        assertTrue(v<View>(R.id.safeStartSaveButton).isEnabled)

        // Delete asks for confirmation, and the row disappears only after the positive button.
        row(R.id.safeStartEntryListContainer, "Gig").requireViewById<View>(R.id.entryDeleteButton).performClick(); idle()
        positive()
        waitFor { v<LinearLayout>(R.id.safeStartEntryListContainer).childCount == 0 }
    }

    // --- locking ---

    private fun assertLocked() {
        // A lock must close the database, start LockActivity and finish the main screen.
        waitFor { VaultManager.database == null }
        assertEquals(LockActivity::class.java.name, shadowOf(a).nextStartedActivity?.component?.className)
        assertTrue(a.isFinishing)
    }

    /** Reopens the locked vault and lists its notes. */
    private fun notesAfterLock(): List<Incident> = runBlocking {
        // Waits for the close to finish before reopening with the test passphrase. The first
        // emission of observeAll is taken as the stored notes.
        VaultManager.awaitClosed()
        VaultManager.unlockVault(app, "pass phrase").incidentDao().observeAll().first()
    }

    @Test fun lockButtonSavesATypedNoteAsADraft() {
        open()
        nav(R.id.tabIncidentsButton)
        // The note is typed but never saved. The lock must store it, so it is present after
        // reopening.
        type(R.id.incidentHandleInput, "kim"); type(R.id.incidentDescInput, "typed when locked")
        click(R.id.lockButton)
        assertLocked()
        assertEquals(listOf("typed when locked"), notesAfterLock().filter { it.handle == "kim" }.map { it.description })
    }

    @Test fun panicLockByVolumeChordOrShake() {
        open()
        // The first four volume-down presses only count up with a toast, and the vault stays open
        // until the fifth.
        repeat(4) { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)) }
        assertEquals("Panic lock: 4/5", toast())
        assertNotNull(VaultManager.database)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertLocked()

        val sensors = app.getSystemService(SensorManager::class.java)!!
        // The accelerometer is added, the vault reopened and a new MainActivity started, in that
        // order, before any sensor event is sent.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        runBlocking { VaultManager.awaitClosed(); VaultManager.unlockVault(app, "pass phrase") }
        start(Intent(app, MainActivity::class.java))
        val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // A reading of 25 on one axis, on top of gravity on z, must lock at once.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(25f, 0f, 9.8f)).build())
        assertLocked()
    }

    @Test fun leavingLocksNowOrAfterTheChosenDelay() {
        open()
        // With no delay chosen, stopping the screen locks the vault.
        controllers.last().pause().stop()
        waitFor { VaultManager.database == null }

        // Stores a 30-second lock delay under lock_delay. commit writes it synchronously, before
        // the next activity starts.
        app.getSharedPreferences("fieldwatch_prefs", Context.MODE_PRIVATE).edit().putString("lock_delay", "SECONDS_30").commit()
        runBlocking { VaultManager.awaitClosed(); VaultManager.unlockVault(app, "pass phrase") }
        start(Intent(app, MainActivity::class.java))
        controllers.last().pause().stop()
        // With the delay set, stopping only schedules the lock. Advancing the clock 31 seconds
        // runs it and clears the database.
        assertTrue(AutoLock.isPending())
        assertNotNull(VaultManager.database)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(AutoLock.isPending())
        assertNull(VaultManager.database)
    }
}
