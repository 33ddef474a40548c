/*
 * Robolectric UI tests of SweepController hosted in SweepHostActivity, with an in-memory Room
 * database. The Bluetooth and network observations are lambdas whose values the test sets. Every
 * permission request is recorded in asked and granted at once. Tests find views by their visible
 * text and click them, drive the AlertDialogs the controller opens, and poll the main looper while
 * background work completes. WatchState is accessed without an instance, so setUp resets it before
 * each test.
 */
package com.sollemex.fieldwatch.sweep

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.room.Room
import com.sollemex.fieldwatch.R
import com.sollemex.fieldwatch.data.AppDatabase
import com.sollemex.fieldwatch.watch.WatchService
import com.sollemex.fieldwatch.watch.WatchState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/** Hosts the sweep as MainActivity does: a themed AppCompatActivity with a scrolling column. */
class SweepHostActivity : AppCompatActivity()

@RunWith(RobolectricTestRunner::class)
class SweepTest {
    private lateinit var activity: AppCompatActivity
    private lateinit var root: LinearLayout
    private lateinit var db: AppDatabase
    private lateinit var sweep: SweepController
    /**
     * Read through the bluetooth lambda, so reassigning it changes what the next refresh sees.
     */
    private var ble = SweepController.Observed(false, emptyList())
    /**
     * Counts calls to openBluetooth.
     */
    private var bleOpened = 0
    /**
     * Collects every permission the controller asks for. The lambda grants each request at once by
     * calling then(true).
     */
    private val asked = mutableListOf<String>()

    @Before fun setUp() {
        // setup takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(SweepHostActivity::class.java).setup().get()
        // Main-thread queries are allowed because the tests read the DAO with runBlocking on the
        // test thread.
        db = Room.inMemoryDatabaseBuilder(activity, AppDatabase::class.java).allowMainThreadQueries().build()
        // WatchState lasts across tests, so it is reset and its flags are set back to idle values
        // before each one.
        WatchState.reset()
        WatchState.running = false
        WatchState.awayMode = false
        WatchState.startedMillis = 0
        root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The root column sits inside a ScrollView, as the real screen does.
        activity.setContentView(ScrollView(activity).apply { addView(root) })
        // Built with the controller's own names, as MainActivity builds it.
        sweep = SweepController(
            activity = activity,
            root = root,
            scope = activity.lifecycleScope,
            db = db,
            bluetooth = { ble },
            network = { SweepController.Observed(false, emptyList()) },
            openBluetooth = { bleOpened++ },
            openNetwork = {},
            requestPermissions = { perms, then -> asked += perms; then(true) },
        )
        // Runs whatever the controller posted while building its views before any assertion.
        idle()
    }

    @After fun tearDown() {
        // Stops the sweep's running work before the database closes.
        sweep.stop()
        db.close()
    }

    // --- helpers ---

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds, letting IO and Default work finish. */
    private fun waitFor(done: () -> Boolean) {
        // 500 rounds of about 10 ms give roughly 5 seconds before failing.
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition never held")
    }

    /**
     * Lists v itself and then every descendant, depth first.
     */
    private fun views(v: View = root): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Only shown TextViews count, so collapsed or hidden sections are left out.
     */
    private fun texts(v: View = root) = views(v).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun s(id: Int, vararg args: Any) = activity.getString(id, *args)

    private fun click(label: String, v: View = root) {
        // Buttons and check boxes are TextViews too. The first shown view with exactly this text
        // is clicked, and first throws if none matches.
        views(v).filterIsInstance<TextView>().first { it.text.toString() == label && it.isShown }.performClick()
        idle()
    }

    /**
     * The latest dialog from any source, cast to AlertDialog. The cast fails if another kind was
     * shown last.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun pick(index: Int) {
        // Clicking the list item at index calls the dialog's item listener.
        dialog().listView.performItemClick(null, index, index.toLong())
        idle()
    }

    private fun press(which: Int) {
        dialog().getButton(which).performClick()
        idle()
    }

    /**
     * Substring match, so a label inside a longer line counts.
     */
    private fun shown(text: String) = texts().any { it.contains(text) }

    // --- scenario, checklist, cards, verdict and saving ---

    @Test fun scenarioReordersStepsAndTheChecklistTicksIntoTheSavedReport() {
        // Before the phone check runs, its status reads "Not checked yet".
        assertTrue(shown("Not checked yet"))
        click(s(R.string.sweep_choose_scenario))
        // Choosing a scenario is a list pick by its position in Scenarios.ALL.
        pick(Scenarios.ALL.indexOf(Scenarios.ROOM))
        val steps = Scenarios.ROOM.steps
        // Step headings are formatted as number, total and title. For ROOM the network check is
        // step 1 and the manual check is the last step.
        assertTrue(shown(s(R.string.sweep_step_heading, 1, steps.size, s(R.string.sweep_network_title))))
        assertTrue(shown(s(R.string.sweep_step_heading, steps.size, steps.size, s(R.string.sweep_manual_title))))
        // Watch start is not among the ROOM scenario's steps, so its button is not shown.
        assertFalse(shown(s(R.string.sweep_watch_start)))
        assertTrue(shown(s(R.string.sweep_scenario_current, Scenarios.ROOM.title, Scenarios.ROOM.summary)))
        // The step named "Room or rental" selected its checklist.
        val boxes = views().filterIsInstance<CheckBox>().filter { it.isShown && it.text.toString() in SweepChecklists.ALL.first { c -> c.name == "Room or rental" }.items }
        assertTrue(boxes.isNotEmpty())
        boxes[0].performClick()

        // A report of true with a tracker entry should turn the verdict to review and list the
        // entry.
        ble = SweepController.Observed(true, listOf("AirTag · Near"))
        // refresh reads the bluetooth lambda again.
        sweep.refresh()
        assertTrue(shown("Review suggested"))
        assertTrue(shown("• Trackers nearby: AirTag · Near"))
        click(s(R.string.sweep_open_bluetooth))
        // The Bluetooth button calls openBluetooth once.
        assertEquals(1, bleOpened)

        click(s(R.string.sweep_save_button))
        waitFor { ShadowToast.getTextOfLatestToast() == s(R.string.sweep_saved) }
        val row = runBlocking { db.incidentDao().listByPlatform(SweepReport.PLATFORM) }.single()
        // The review verdict marks the saved row for follow-up.
        assertTrue(row.needsFollowUp)
        assertTrue(row.description.contains("Check: ${Scenarios.ROOM.title}"))
        // A ticked checklist item is saved with an "[x]" prefix.
        assertTrue(row.description.contains("[x] ${boxes[0].text}"))
        assertTrue(row.description.contains("- AirTag · Near"))
    }

    @Test fun aProtocolCardOpensFromItsStep() {
        click(s(R.string.sweep_choose_scenario))
        pick(Scenarios.ALL.indexOf(Scenarios.FOLLOWED))
        val card = Scenarios.FOLLOWED.steps.first { it.card != null }.card!!
        // The button's label carries the card's title.
        click(s(R.string.sweep_read_card, card))
        val message = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The card dialog numbers its protocol steps from "1. ".
        assertTrue(message.startsWith("1. " + Protocols.ALL.first { it.title == card }.steps[0]))
    }

    @Test fun emptyReportIsRefusedAndTheDraftBecomesTheSavedRow() {
        click(s(R.string.sweep_save_button))
        // Saving with nothing checked or written is refused with a toast.
        assertEquals(s(R.string.sweep_save_empty), ShadowToast.getTextOfLatestToast())
        views().filterIsInstance<EditText>().first { it.hint == s(R.string.sweep_notes_hint) }.setText("Door ajar")
        // saveDraft is a suspend function that writes a row for the current report.
        runBlocking { sweep.saveDraft() }
        assertEquals(1, runBlocking { db.incidentDao().listByPlatform(SweepReport.PLATFORM) }.size)
        click(s(R.string.sweep_save_button))
        waitFor { ShadowToast.getTextOfLatestToast() == s(R.string.sweep_saved) }
        val rows = runBlocking { db.incidentDao().listByPlatform(SweepReport.PLATFORM) }
        // Saving after the draft still leaves one row, so the save replaces the draft row.
        assertEquals(1, rows.size)
        // Notes are the last part of the saved description.
        assertTrue(rows[0].description.endsWith("Notes: Door ajar"))
    }

    // --- phone check and app review ---

    @Test fun phoneCheckListsFindings() {
        views().filterIsInstance<TextView>().first { it.text == s(R.string.sweep_check_phone) }.performClick()
        waitFor { shown(s(R.string.sweep_recheck_phone)) }
        // The summary line counts findings in three groups: to review, unchecked and as expected.
        assertTrue(texts().any { Regex("\\d+ to review · \\d+ could not be checked · \\d+ as expected").matches(it) })
        assertFalse(shown("Not checked yet"))
    }

    private fun install(pkg: String, label: String, installed: Long) {
        // Installs a fake package whose label and first install time the review and baseline read.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            firstInstallTime = installed
            applicationInfo = ApplicationInfo().apply { packageName = pkg; name = label; nonLocalizedLabel = label }
        })
    }

    @Test fun appReviewFlagsAnAccessibilityAppAndTheBaselineShowsWhatChanged() {
        install("com.example.helper", "Helper", 1_000)
        // The enabled accessibility service is written as package/class and points at the
        // installed app.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.example.helper/.Reader")
        click(s(R.string.sweep_compare_baseline))
        // Comparing before any baseline is saved reports that none exists.
        waitFor { shown(s(R.string.sweep_baseline_missing)) }

        click(s(R.string.sweep_audit_button))
        waitFor { shown(s(R.string.sweep_audit_app_label, "Helper", "com.example.helper")) }
        // The finding also reaches the sweep summary.
        assertTrue(shown("• Apps: Helper: runs an enabled accessibility service"))

        click(s(R.string.sweep_save_baseline))
        waitFor { shown(s(R.string.sweep_baseline_saved)) }
        // A package installed after the baseline was saved is reported as added on the next
        // compare.
        install("com.example.newcomer", "Newcomer", 2_000)
        click(s(R.string.sweep_compare_baseline))
        waitFor { shown(s(R.string.sweep_baseline_app_added, "com.example.newcomer")) }
    }

    // --- Wi-Fi survey and trusted networks ---

    private fun ap(ssid: String, bssid: String, caps: String, level: Int) = ScanResult().apply {
        @Suppress("DEPRECATION")
        SSID = ssid
        BSSID = bssid
        capabilities = caps
        this.level = level
        frequency = 2437
    }

    @Test fun wifiSurveyFlagsACameraNameAndTrustsTheJoinedNetwork() {
        val wifi = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        wifi.isWifiEnabled = true
        // One network has a camera-style name, and the other is the network the phone is joined
        // to.
        shadowOf(wifi).setScanResults(listOf(
            ap("IPCAM-4821", "aa:bb:cc:00:00:01", "[WPA2-PSK-CCMP][ESS]", -45),
            ap("Home", "aa:bb:cc:00:00:02", "[WPA2-PSK-CCMP][ESS]", -55),
        ))
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("Home")
        shadowOf(info).setBSSID("aa:bb:cc:00:00:02")
        shadowOf(wifi).setConnectionInfo(info)
        // WifiInfo reports the SSID in quotes.
        @Suppress("DEPRECATION") assertEquals("\"Home\"", wifi.connectionInfo.ssid)

        click(s(R.string.sweep_wifi_button))
        // The broadcast delivers the scan results set above to the survey.
        activity.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        // One match: only the camera-style name is flagged.
        waitFor { shown(s(R.string.sweep_wifi_matches, 1)) }
        assertTrue(android.Manifest.permission.ACCESS_FINE_LOCATION in asked)
        assertTrue(shown("• Wi-Fi survey: "))

        click(s(R.string.sweep_trust_button))
        // Confirming the trust dialog saves the joined network.
        press(DialogInterface.BUTTON_POSITIVE)
        waitFor { shown(s(R.string.sweep_trust_saved, 1)) }
        val saved = runBlocking { db.incidentDao().latestByPlatform(NetworkBaseline.PLATFORM) }!!
        // The saved row's description decodes back to the trusted network with its BSSID.
        assertEquals(listOf(NetworkBaseline.Trusted("Home", "aa:bb:cc:00:00:02", true)), NetworkBaseline.decode(saved.description))
    }

    // --- lens, torch, listening ---

    private fun rearCamera(): CameraManager {
        // Registers one back-facing camera with id "0" and a flash, so a rear lens and torch exist
        // but a front lens does not.
        val cameras = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val rear = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(rear).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(rear).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameras).addCamera("0", rear)
        return cameras
    }

    @Test fun aCameraThatOpensAfterTheLensStoppedIsClosed() {
        rearCamera()
        val view = android.view.TextureView(activity)
        // LensFinder previews into the TextureView, and the empty lambda ignores its callback.
        val finder = LensFinder(activity, view) {}
        finder.start(front = false)
        // An available surface lets the finder open the camera.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(android.graphics.SurfaceTexture(0), 1, 1)
        // stop comes before the open callback is delivered. Idling then delivers it, and the
        // camera must be closed on arrival.
        finder.stop()
        idle()
        // Reads ShadowCameraManager's private static list of created cameras through reflection,
        // hence get(null).
        fun created() = ShadowCameraManager::class.java.getDeclaredField("createdCameras")
            .apply { isAccessible = true }.get(null) as Collection<*>
        // createCaptureRequest throws on a closed CameraDevice, so success means that camera is
        // still open.
        fun anyOpen() = created().any { cam ->
            runCatching { (cam as CameraDevice).createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }.isSuccess
        }
        assertTrue(created().isNotEmpty())
        assertFalse(anyOpen())

        // A second start while the first camera is still opening: the first is closed when it opens.
        repeat(2) {
            finder.start(front = false)
            view.surfaceTextureListener!!.onSurfaceTextureAvailable(android.graphics.SurfaceTexture(0), 1, 1)
        }
        idle()
        finder.stop()
        assertFalse(anyOpen())
    }

    @Test fun lensFinderOpensTheRearCameraAndTheTorchToggles() {
        val cameras = rearCamera()

        click(s(R.string.sweep_lens_front))
        // With no front camera registered, the front button shows a toast.
        assertEquals(s(R.string.sweep_lens_no_front), ShadowToast.getTextOfLatestToast())
        click(s(R.string.sweep_lens_rear))
        // The rear lens asks for CAMERA first and then shows the preview.
        assertTrue(android.Manifest.permission.CAMERA in asked)
        assertTrue(views().any { it is android.view.TextureView && it.isShown })

        click(s(R.string.sweep_torch_on))
        // Torch mode is set on camera "0" through the CameraManager.
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        sweep.stop()
        // stop turns the torch off and hides the preview.
        assertFalse(shadowOf(cameras).getTorchMode("0"))
        assertFalse(views().any { it is android.view.TextureView && it.isShown })
    }

    @Test fun listeningReportsWhatTheMicrophoneHeard() {
        click(s(R.string.sweep_sound_start))
        // Listening asks for RECORD_AUDIO before it starts.
        assertTrue(android.Manifest.permission.RECORD_AUDIO in asked)
        waitFor { shown("Observed: ") }
        click(s(R.string.sweep_save_button))
        waitFor { ShadowToast.getTextOfLatestToast() == s(R.string.sweep_saved) }
        val row = runBlocking { db.incidentDao().listByPlatform(SweepReport.PLATFORM) }.single()
        // The saved report includes the listening section.
        assertTrue(row.description.contains(s(R.string.sweep_sound_report)))
    }

    @Test fun aNewListenEndsTheOldRunWhichReportsNothing() {
        val results = mutableListOf<Any>()
        // Both callbacks append to results, so any message from either run is counted.
        val check = UltrasoundCheck({ results += it }, { results += it })
        check.start()
        // The second start ends the first run.
        check.start()
        waitFor { !check.running && results.isNotEmpty() }
        // Waiting and idling again gives the ended run time to post anything late. Only one
        // result, an analyzer Result, may arrive.
        Thread.sleep(200)
        idle()
        assertEquals(1, results.size)
        assertTrue(results[0] is UltrasoundAnalyzer.Result)
    }

    // --- tools ---

    @Test fun venueScoreUsesTheWarningSigns() {
        click(s(R.string.sweep_venue_button))
        val form = dialog().window!!.decorView
        val groups = views(form).filterIsInstance<RadioGroup>()
        // Ticks the first four warning-sign boxes in the venue form.
        views(form).filterIsInstance<CheckBox>().take(4).forEach { it.performClick() }
        // Four signs suggest a vulnerability of 3.
        assertEquals(3, groups[1].indexOfChild(groups[1].findViewById(groups[1].checkedRadioButtonId)))
        // The first and third groups are set to their third option. With the suggested 3 in the
        // middle group, the score comes to 12 and the caution text shows.
        groups[0].check(groups[0].getChildAt(2).id)
        groups[2].check(groups[2].getChildAt(2).id)
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(shown(s(R.string.sweep_venue_caution)))
        assertTrue(shown(s(R.string.sweep_venue_score, 12)))
    }

    @Test fun sightingsNeedWhoAndCountRepeats() {
        // Opens the sighting dialog, types who into its first field and confirms.
        fun log(who: String) {
            click(s(R.string.sweep_sighting_button))
            views(dialog().window!!.decorView).filterIsInstance<EditText>()[0].setText(who)
            press(DialogInterface.BUTTON_POSITIVE)
        }
        // A blank description is refused with a toast.
        log(" ")
        assertEquals(s(R.string.sweep_sighting_missing_description), ShadowToast.getTextOfLatestToast())
        log("Red van")
        waitFor { ShadowToast.getTextOfLatestToast() == s(R.string.sweep_sighting_first) }
        log("Red van")
        // Logging the same description again reports a count of 2.
        waitFor { ShadowToast.getTextOfLatestToast() == s(R.string.sweep_sighting_repeat, 2) }
        // EditText is a TextView subclass, so it is excluded to reach the clickable sightings
        // title.
        views().filterIsInstance<TextView>().first { it.text == s(R.string.sweep_sightings_title) && it !is EditText && it.isClickable }.performClick()
        // Waits until the sightings dialog is showing and has its message view.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && dialog().findViewById<TextView>(android.R.id.message) != null }
        // The list groups repeats by description and counts times and days.
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains("• Red van: Seen again (2 times on 1 day"))
    }

    @Test fun linkCheckInTheAppShowsTheRealHostAndCopiesTheCleanedLink() {
        // The link sits inside surrounding text, and the check extracts it first.
        views().filterIsInstance<EditText>().first { it.hint == s(R.string.sweep_link_hint) }
            .setText("look at this https://xn--pple-43d.com/login?utm_source=sms&id=7 now")
        click(s(R.string.sweep_link_button))
        // The result line is formatted with an empty second argument and trimmed, so it matches as
        // a substring.
        assertTrue(shown(s(R.string.sweep_link_result_with_host, "xn--pple-43d.com", "").trim()))
        assertTrue(shown("Uses non-English letters"))
        click(s(R.string.link_check_copy_cleaned))
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // utm_source is removed and id=7 is kept in the copied link.
        assertEquals("https://xn--pple-43d.com/login?id=7", clip.getItemAt(0).text.toString())
    }

    @Test fun linkCheckFromTheShareSheet() {
        // A text share that ends the link with "." and carries a utm parameter opens
        // LinkCheckActivity.
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Your parcel: https://bit.ly/3xYz?utm_medium=sms.")
        val shared = Robolectric.buildActivity(LinkCheckActivity::class.java, intent).setup().get()
        val all = views(shared.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(shared.getString(R.string.link_check_really_goes_to, "bit.ly") in all)
        assertTrue(all.any { it.contains("A link shortener") })
        // The cleaned link drops both the trailing "." and the utm parameter.
        assertTrue("https://bit.ly/3xYz" in all)
        views(shared.window.decorView).filterIsInstance<TextView>()
            .first { it.text == shared.getString(R.string.link_check_copy_cleaned) }.performClick()
        val clip = (shared.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://bit.ly/3xYz", clip.getItemAt(0).text.toString())
        // Copying shows a confirmation toast.
        assertEquals(shared.getString(R.string.link_check_copied), ShadowToast.getTextOfLatestToast())
    }

    // --- watch and away mode ---

    @Test fun watchAndAwayModeStartTheMonitorInTheirMode() {
        // The all-devices option is ticked before start.
        views().filterIsInstance<CheckBox>().first { it.text == s(R.string.sweep_watch_all_devices) }.isChecked = true
        click(s(R.string.sweep_watch_start))
        assertTrue(android.Manifest.permission.BLUETOOTH_SCAN in asked)
        // Starting the watch sends an intent for WatchService.
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(WatchService::class.java.name, started.component!!.className)
        assertFalse(WatchState.awayMode)
        // Watch mode leaves away mode off and passes the all-devices choice through.
        assertTrue(WatchState.allDevices)

        // While a session runs in one mode, the other mode refuses to start.
        WatchState.running = true
        click(s(R.string.sweep_away_start))
        // Away mode is refused with a toast while a watch session runs.
        assertEquals(s(R.string.sweep_away_watch_running), ShadowToast.getTextOfLatestToast())
        WatchState.running = false
        click(s(R.string.sweep_away_start))
        // Once the session has ended, away mode starts the monitor in away mode.
        assertTrue(WatchState.awayMode)
        assertNotNull(shadowOf(activity.application).nextStartedService)
    }
}
