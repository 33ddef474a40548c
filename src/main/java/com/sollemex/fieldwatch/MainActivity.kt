/*
 * Runs the app's main tabbed screen. It builds the view binding, wires a shake detector to a panic
 * lock, and sets up Bluetooth and network scanners. Each scanner pushes its latest device list
 * into fields that the renderers and row-tap handlers read. Scans and the audit only run after
 * permission launchers report back. A back-press callback moves from the current tab to its parent
 * tab, and a fixed set of tabs counts as top level.
 *
 * Runs the main screen once the vault is open, and sends the user to LockActivity whenever no
 * database is available. The first successful start builds the home and sweep controllers and
 * wires the UI. The sweep controller gets callbacks that read the latest BLE and network scan
 * state, switch tabs and request permissions. Every start then restarts the data observers and
 * shake detection, refreshes BLE key-segment matches off the main thread and moves saved watch
 * records into Notes. Every stop halts scans and the sweep, then asks LockPolicy whether to lock
 * at once or arm a delayed auto-lock.
 *
 * Hosts a tabbed field tool and routes every button, list and text listener to its handler in
 * wireUpUi, which then opens Home or Sweep depending on the "open_tab" extra. Navigation goes
 * through showTab and the currentTab field: reselecting a bottom-nav item and the back callback
 * both send non-top-level tabs to parentOf(currentTab), and syncingNav makes both nav listeners do
 * nothing while it is true. Locking from the lock button or from five quick volume-down presses
 * goes through lockWithDraft. That method snapshots the incident form and any pending writes
 * before handing a block to VaultManager.lock, and the block waits for those writes before saving
 * a draft.
 *
 * Drives a single screen that shows one panel per Tab and renders checklist and incident data
 * streamed from the database. All navigation goes through showTab, which does several things in
 * turn: it sets panel visibility and the title, selects the bottom nav item under the syncingNav
 * flag, and enables or disables back handling. It also stops any BLE or network scan when leaving
 * that scan's tab. observeData runs four collectors over the checklist and incident, access event,
 * saved plan and field entry flows, and renderCadence builds the per-category lists from them. Marking an item done only writes to
 * the database, so the lists redraw when the observed flow emits again.
 *
 * Drives an incident-log screen with three parts: a form that checks the date and note before
 * writing an entry off the main thread, a quick-capture dialog for short notes, and a list
 * filtered by handle. The form save and the dialog save share pendingIncidentSave, so only one
 * write runs at a time, and each resets incidentSaveSucceeded before it starts. editIncident fills
 * the form and records the entry's id, and cancelIncidentEdit clears both; cancelIncidentEdit also
 * runs after every successful form save. populateFilterSpinner and renderIncidents both read
 * showAppDataNotes, so the toggle reruns both to keep the filter and the list in step.
 *
 * Main screen that lists incident notes, shows the access log and runs a Bluetooth LE scan with a
 * passive device list. Incident rendering reads latestIncidents, then filters and groups it again
 * on each call. The BLE path runs from the toggle button through permission and adapter checks to
 * BleScanManager. Device lists then flow through renderBleDevices into BleListRenderer, which
 * calls back into bleAlertTierFor and bleCrossSessionNote for each device. The view state, device
 * lists and matched-key map are shared fields. Both lateinit fields must be set before any render
 * or BLE method runs.
 *
 * Runs the main screen's Bluetooth live view, its label and session-save dialogs, and the network
 * scan controls and device list. The live view is filled only while bleLiveViewBinding is set.
 * Labels go back to bleScanManager by address. Saving a session counts payloads off the main
 * thread, reloads matchedBleKeySegments and then redraws the Bluetooth list. The network side asks
 * for permissions that depend on the SDK level before starting netScanManager. renderNetDevices
 * rebuilds the whole list each time, computing one explanation per device that sets the summary,
 * the order and each row's colour.
 *
 * Runs a device perimeter audit and shows each check as a coloured label, and works out the latest
 * time a session can start so that a chosen return departure is still met. An audit starts from a
 * click that may first ask for phone-state permission. Both paths end in runAudit, which calls
 * PerimeterAuditor inside lifecycleScope and hands the result to renderAuditResult. The safe-start
 * side keeps the picked departure in safeStartDepartureMinutes, and onCalculateSafeStart checks it
 * together with the duration fields before calling SafeStartCalculator. Saving asks for a label
 * and writes on the IO dispatcher. Saved entries render as rows whose Use button refills the
 * inputs and reruns the same calculation.
 */
package com.sollemex.fieldwatch

import android.Manifest
import android.app.TimePickerDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.doOnTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.sollemex.fieldwatch.audit.AuditResult
import com.sollemex.fieldwatch.audit.AuditStatus
import com.sollemex.fieldwatch.audit.PerimeterAuditor
import com.sollemex.fieldwatch.ble.BleAlertTier
import com.sollemex.fieldwatch.ble.BleAlertTiering
import com.sollemex.fieldwatch.ble.BleDevice
import com.sollemex.fieldwatch.ble.BleExplainer
import com.sollemex.fieldwatch.ble.BleListRenderer
import com.sollemex.fieldwatch.ble.BleScanManager
import com.sollemex.fieldwatch.ble.BleSignalType
import com.sollemex.fieldwatch.ble.RssiBand
import com.sollemex.fieldwatch.cadence.isOverdue
import com.sollemex.fieldwatch.cadence.todayString
import com.sollemex.fieldwatch.data.AccessEvent
import com.sollemex.fieldwatch.data.AccessEventType
import com.sollemex.fieldwatch.data.AppDatabase
import com.sollemex.fieldwatch.data.ChecklistCategory
import com.sollemex.fieldwatch.data.ChecklistItem
import com.sollemex.fieldwatch.data.Incident
import com.sollemex.fieldwatch.data.NoteKinds
import com.sollemex.fieldwatch.data.SafeStartEntry
import com.sollemex.fieldwatch.databinding.ActivityMainBinding
import com.sollemex.fieldwatch.databinding.DialogBleLabelBinding
import com.sollemex.fieldwatch.databinding.DialogBleLiveViewBinding
import com.sollemex.fieldwatch.databinding.DialogBleSaveSessionBinding
import com.sollemex.fieldwatch.databinding.DialogNetLabelBinding
import com.sollemex.fieldwatch.databinding.DialogQuickCaptureBinding
import com.sollemex.fieldwatch.databinding.DialogSafeStartLabelBinding
import com.sollemex.fieldwatch.databinding.ItemAccessEventBinding
import com.sollemex.fieldwatch.databinding.ItemCadenceEntryBinding
import com.sollemex.fieldwatch.databinding.ItemIncidentRowBinding
import com.sollemex.fieldwatch.databinding.ItemNetDeviceBinding
import com.sollemex.fieldwatch.databinding.ItemSafeStartEntryBinding
import com.sollemex.fieldwatch.field.FieldHomeController
import com.sollemex.fieldwatch.field.SharePreview
import com.sollemex.fieldwatch.field.ShareText
import com.sollemex.fieldwatch.lock.AutoLock
import com.sollemex.fieldwatch.lock.LockPolicy
import com.sollemex.fieldwatch.lock.ShakeDetector
import com.sollemex.fieldwatch.net.NetDevice
import com.sollemex.fieldwatch.net.NetDeviceClassifier
import com.sollemex.fieldwatch.net.NetExplainer
import com.sollemex.fieldwatch.net.NetVerdict
import com.sollemex.fieldwatch.net.NetworkScanManager
import com.sollemex.fieldwatch.safestart.SafeStartCalculator
import com.sollemex.fieldwatch.sweep.SweepController
import com.sollemex.fieldwatch.vault.ClipboardBleach
import com.sollemex.fieldwatch.vault.VaultManager
import com.sollemex.fieldwatch.watch.JournalImporter
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : SecureActivity() {

    /**
     * Screens the activity can show; currentTab and toolParent hold one of these, and topLevel
     * marks the subset treated as roots.
     *
     * noteInProgress reads the current tab, so typed incident text only keeps the app unlocked
     * while INCIDENTS is showing.
     *
     * Each value maps to exactly one panel visibility line in showTab and one entry in titleFor,
     * so adding a tab means touching both.
     *
     * The values name the sections of the activity, in declaration order.
     */
    private enum class Tab {
        HOME,
        RESOURCES,
        CADENCE,
        INCIDENTS,
        ACCESS_LOG,
        BLE,
        NET,
        AUDIT,
        SAFE_START,
        SWEEP
    }

    companion object {
        /**
         * Together with the window below, the panic chord is this many volume-down presses within
         * 5000 ms, tracked through volumeDownPressTimestamps.
         */
        private const val PANIC_CHORD_COUNT = 5
        private const val PANIC_CHORD_WINDOW_MILLIS = 5000L
    }

    internal lateinit var db: AppDatabase
    internal lateinit var home: FieldHomeController
    internal lateinit var sweep: SweepController
    private lateinit var shakeDetector: ShakeDetector
    /**
     * The status text and toggle label read isScanning and lastError from here, so the manager's
     * state is the only record of whether a scan is running.
     */
    private lateinit var bleScanManager: BleScanManager
    /**
     * Null means the device has no Bluetooth; every BLE path checks this first.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    private lateinit var netScanManager: NetworkScanManager

    // Most recent device and incident lists.
    /**
     * Status counts come from this list, not from the list passed to renderBleDevices.
     * saveBleSession copies this reference before launching, so the saved set is the one on screen
     * when Save was pressed.
     */
    private var latestBleDevices: List<BleDevice> = emptyList()
    /**
     * Keyed by String, each entry holding a list of strings; filled alongside the BLE device list.
     * Maps a device's stableKeyHex to the session labels where that payload was seen. Having a key
     * raises the alert tier, and two or more labels produce the cross-session note.
     * Replaced as a whole when the background match in onStart finishes, and the BLE list is then
     * drawn again.
     * Replaced after every save with the result of purgeAndCompareSessions, read off the main
     * thread.
     */
    private var matchedBleKeySegments: Map<String, List<String>> = emptyMap()
    /**
     * Kept so the stop message in showTab can report how many devices were found.
     * The stop message reads its size, so the count shown is whatever the last update left here.
     */
    private var latestNetDevices: List<NetDevice> = emptyList()
    // --- Incident log state ---
    // Kept so re-filters (showAppDataNotes toggle, search) can re-draw.
    internal var latestIncidents: List<Incident> = emptyList()

    internal var lastUsedPlatform: String = ""
    private val allHandlesLabel = "All handles (grouped)"
    /**
     * Null when spinner position 0 is selected, otherwise the String item at the chosen position.
     * Null means the all-handles entry at index 0 is selected.
     */
    private var selectedFilterHandle: String? = null

    /**
     * Null means the form creates a new entry; otherwise it holds the id of the entry being
     * updated.
     * Read when locking and passed along with the draft fields to persistLockDraft.
     */
    private var editingIncidentId: Long? = null

    /**
     * The one write in flight, if any; its isActive flag is what blocks a second save from either
     * the form or the dialog.
     * Joined on lock only while still active, so a finished save is skipped.
     */
    private var pendingIncidentSave: Job? = null
    /**
     * Marked volatile so a write made on one thread is visible to a read on another without extra
     * locking.
     * Volatile makes a write from any thread visible to readers on other threads; both save paths
     * set it back to false before launching.
     */
    @Volatile
    internal var incidentSaveSucceeded: Boolean = false

    private var observers: Job? = null
    /**
     * onStart runs on every return to the foreground, and this guard builds the controllers and
     * wires the UI only once. home and sweep stay unset if onStart left early for LockActivity,
     * which is why onStop checks sweep.isInitialized.
     */
    private var wired = false

    /**
     * Every render method and the lazy bleListRenderer read this, so accessing them before it is
     * assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityMainBinding

    private var currentTab: Tab = Tab.HOME

    /**
     * Back target for non-top-level screens; showTab resets it to HOME whenever a top-level tab is
     * shown.
     * Reset to HOME whenever a tool is opened from the Tools dialog.
     * Set to SWEEP when the sweep opens the BLE or NET tool.
     */
    private var toolParent: Tab = Tab.HOME

    /**
     * Latest start from the most recent successful calculation, in minutes of the day.
     */
    private var safeStartLastResultMinutes: Int? = null
    /**
     * Departure as minutes since midnight, e.g. 18:30 is 1110; null until a time is picked, and
     * while null both calculating and saving stop early.
     */
    private var safeStartDepartureMinutes: Int? = null

    /**
     * Non-null only while a live-view dialog is open; the dismiss listener clears both fields.
     */
    private var bleLiveViewAddress: String? = null
    // Null when no live view dialog is showing.
    private var bleLiveViewBinding: DialogBleLiveViewBinding? = null

    /**
     * Defaults to false, which hides notes whose platform NoteKinds.isAppData accepts.
     */
    private var showAppDataNotes = false

    // Timestamps of recent volume-down presses, for the panic-chord detector.
    /**
     * Five VOLUME DOWN presses within five seconds lock immediately, keeping
     * any incident draft. Any other key passes through untouched, so normal
     * volume use is unaffected.
     */
    private val volumeDownPressTimestamps = mutableListOf<Long>()

    // Callback waiting for the result of the sweep permission request.
    private var onSweepPermissions: ((Boolean) -> Unit)? = null

    /**
     * Lazy because it reads binding.bleDeviceListContainer, and binding is only assigned in
     * onCreate, so building it at construction would throw. The two row handlers look the address
     * up in latestBleDevices when tapped. If a device has dropped out of the latest scan, the tap
     * does nothing.
     */
    private val bleListRenderer: BleListRenderer by lazy {
        BleListRenderer(
            this,
            binding.bleDeviceListContainer,
            { address ->
                latestBleDevices.find { it.address == address }?.let { showBleLiveViewDialog(it) }
            },
            { address ->
                latestBleDevices.find { it.address == address }?.let { showBleLabelDialog(it) }
            },
            {
                val guide = TextView(this).apply {
                    text = "How to read this list\n\n" +
                        "LOOK AT THIS (yellow): a tracker tag, such as an AirTag, Tile, " +
                        "SmartTag or Android tag. Most are harmless: your own tag, a " +
                        "companion's keys, someone else's bag. It matters when the same one " +
                        "keeps turning up as you move from place to place.\n\n" +
                        "Unrecognized: something the app can't name. Most are earbuds, " +
                        "watches, fitness bands, cars or smart-home gadgets. Unrecognized " +
                        "does not mean suspicious.\n\n" +
                        "Ordinary (hidden unless you tap \"Show all formats\"): phones, " +
                        "laptops, TVs, speakers, printers, venue beacons, and tracker tags " +
                        "that say their owner is with them.\n\n" +
                        "Signal strength is not distance. Very strong, strong, moderate and " +
                        "weak describe how loud the signal is at this moment. Walls, bodies " +
                        "and pockets weaken it, so a tag in a bag can read weaker than one " +
                        "across the room. What helps is comparing: as you move, a signal " +
                        "that stays strong everywhere you go, or gets stronger as you " +
                        "approach one spot, is worth following.\n\n" +
                        "Finding one: tap the row to open the live view and walk slowly, " +
                        "holding the phone still for a few seconds at each spot because " +
                        "readings jump. Check bags, pockets, coat linings and the car " +
                        "(wheel arches, under seats, boot, bumpers).\n\n" +
                        "If it keeps turning up: start Sweep, then Watch. It tells you when " +
                        "the same tag has been heard as you moved. Then open Sweep, then " +
                        "Protocols.\n\n" +
                        "One scan proves nothing either way. Tags change their address " +
                        "every so often, so one tag can appear as several rows, and a tag " +
                        "can also be missed."
                    setTextIsSelectable(true)
                    textSize = 16f
                    // Converts 20 dp to pixels; on a screen with density 2.0 this gives 40 px of
                    // padding on each side.
                    val pad = (20 * resources.displayMetrics.density).toInt()
                    setPadding(pad, pad, pad, pad)
                }
                // The guide text is long, so it is wrapped in a ScrollView to keep the whole of it
                // reachable on small screens.
                SecureDialogBuilder(this)
                    .setView(ScrollView(this).apply { addView(guide) })
                    .setPositiveButton("Close", null)
                    .show()
            }
        )
    }

    /**
     * Launchers are created as field initializers so they are registered before the activity
     * starts, which AndroidX requires. The scan starts only if every requested permission came
     * back granted. Kotlin's all() is also true for an empty result map.
     * One denied permission blocks the scan, and startBleScan checks permissions again anyway.
     */
    private val blePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.all { it }) {
            startBleScan()
        } else {
            Toast.makeText(this, "BLE scan needs the permission to run.", Toast.LENGTH_SHORT).show()
        }
    }

    private val netPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (!result.values.all { it }) {
            Toast.makeText(this, "Network scan needs the permission to run.", Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        // Set before updateNetScanButtonText so the button label reflects that a scan has been
        // started.
        netScanRan = true
        netScanManager.start(this)
        updateNetScanButtonText()
    }

    /**
     * Set to true when a scan is started, from the toggle or from the permission launcher.
     */
    private var netScanRan = false

    /**
     * Passed as Observed.ran beside the findings, so the sweep can tell a scan that found nothing
     * from a scan that never ran.
     * Set before the start attempt, so it is true even when start then throws.
     */
    private var bleScanRan = false
    /**
     * Flipped by the filter button, which also swaps the button label and re-renders the cached
     * latestBleDevices without a new scan.
     * When false, NOISE devices are left out of the shown count and reported as hidden.
     */
    private var bleShowAllDevices = false
    /**
     * While true, both bottom-nav listeners return without calling showTab.
     * True only while showTab assigns selectedItemId.
     */
    private var syncingNav = false // guard against listener loop

    /**
     * The callback takes the stored continuation and clears it before invoking it, so each
     * continuation runs at most once. It reports true only if every requested permission was
     * granted.
     */
    private val sweepPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val then = onSweepPermissions
            onSweepPermissions = null
            then?.invoke(result.values.all { it })
        }

    /**
     * runAudit is called whether the permission was granted or denied; the result value is not
     * inspected.
     * The audit runs whatever the answer; checks that need the permission report UNKNOWN.
     */
    private val auditPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        runAudit()
    }

    /**
     * Tabs considered roots of the navigation; the others are reached from one of these.
     */
    // Top-level destinations of the bottom nav. Everything else is a "tool"
    // screen that back returns to [toolParent].
    private val topLevel: Set<Tab> = setOf(
        Tab.HOME, Tab.SWEEP, Tab.RESOURCES, Tab.INCIDENTS
    )

    /**
     * Constructed disabled (false), so the system's default back behaviour applies until it is
     * enabled. While enabled, back goes to parentOf(currentTab) instead of leaving the activity.
     * Enabled on every screen except home; back goes to the screen's parent.
     */
    private val backToParent = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            showTab(parentOf(currentTab))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Plain cast: a missing sensor service would throw here. Every shake the detector reports
        // calls panicLock.
        val sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        shakeDetector = ShakeDetector(sensorManager) {
            panicLock()
        }

        // Safe cast, so on hardware without Bluetooth both the manager and bluetoothAdapter end up
        // null and later code must handle that.
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothAdapter = bluetoothManager?.adapter

        // The list is stored before rendering so the renderer's tap handlers resolve addresses
        // against the same list that was just drawn.
        bleScanManager = BleScanManager { devices ->
            latestBleDevices = devices
            renderBleDevices(devices)
        }

        // Both callbacks hop to the main thread with runOnUiThread because they write views and
        // latestNetDevices. The first takes the device list, the second a status string shown in
        // netStatusText.
        netScanManager = NetworkScanManager(
            { devices ->
                runOnUiThread {
                    latestNetDevices = devices
                    renderNetDevices(devices)
                }
            },
            { status ->
                runOnUiThread { binding.netStatusText.text = status }
            }
        )

    }

    override fun onStart() {
        super.onStart()
        AutoLock.resume()
        val database = VaultManager.database
        // No database means the vault is locked, so nothing is wired and the activity hands over
        // to the lock screen.
        if (database == null) {
            startActivity(Intent(this, LockActivity::class.java))
            finish()
            return
        }
        db = database

        if (!wired) {
            wired = true
            home = FieldHomeController(
                context = this,
                db = db,
                scope = lifecycleScope,
                homeContainer = binding.homeContainer,
                onQuickCapture = { showQuickCaptureDialog() },
                onSafeStart = { showTab(Tab.SAFE_START) },
                onJournal = { showTab(Tab.RESOURCES) },
                onSweep = { showTab(Tab.SWEEP) },
            )
            sweep = SweepController(
                activity = this,
                root = binding.sweepContainer,
                scope = lifecycleScope,
                db = db,
                bluetooth = {
                    SweepController.Observed(
                        ran = bleScanRan,
                        lines = latestBleDevices
                            .filter { it.signalType == BleSignalType.ALERT }
                            .map { d ->
                                listOfNotNull(
                                    d.signalLabel ?: "Tracker format",
                                    RssiBand.label(d.rssi),
                                    bleCrossSessionNote(d),
                                ).joinToString(" · ")
                            },
                    )
                },
                network = {
                    SweepController.Observed(
                        ran = netScanRan,
                        lines = latestNetDevices.mapNotNull { d ->
                            NetDeviceClassifier.cameraHint(d)?.let { "${d.ip}: $it" }
                        },
                    )
                },
                openBluetooth = { toolParent = Tab.SWEEP; showTab(Tab.BLE) },
                openNetwork = { toolParent = Tab.SWEEP; showTab(Tab.NET) },
                requestPermissions = { perms, then ->
                    val missing = perms.filter {
                        ContextCompat.checkSelfPermission(this, it) !=
                            PackageManager.PERMISSION_GRANTED
                    }
                    if (missing.isEmpty()) {
                        then(true)
                    } else {
                        onSweepPermissions = then
                        sweepPermissionLauncher.launch(missing.toTypedArray())
                    }
                },
            )
            wireUpUi()
        }
        // The old observer job is cancelled first so repeated starts don't stack collectors.
        observers?.cancel()
        observers = lifecycleScope.launch { observeData() }

        shakeDetector.start()

        lifecycleScope.launch {
            // The matching runs on the IO dispatcher, and the assignment and render after it run
            // back on lifecycleScope's main thread.
            matchedBleKeySegments = withContext(Dispatchers.IO) {
                this@MainActivity.purgeAndCompareSessions()
            }
            renderBleDevices(latestBleDevices) // refresh the BLE list
        }

        // Move saved watch records into Notes. Best-effort: a failure here
        // must not break the app's start.
        lifecycleScope.launch {
            // Any exception from the import is swallowed, so a failed import shows no message at
            // all.
            try {
                val result = JournalImporter.run(applicationContext, db)
                if (result.imported > 0) {
                    Toast.makeText(this@MainActivity, "Saved ${result.imported} watch record(s) to Notes.", Toast.LENGTH_LONG).show()
                }
                // Surface a record that can't be processed — never let it sit silently.
                if (result.unreadable.isNotEmpty() || result.failed.isNotEmpty()) {
                    Toast.makeText(this@MainActivity, "A saved watch record could not be moved to Notes. See Sweep.", Toast.LENGTH_LONG).show()
                }
            } catch (_: Exception) {
            }
        }
    }

    override fun onStop() {
        super.onStop()
        observers?.cancel()
        shakeDetector.stop()
        // Stop any in-progress scans.
        val wasNetScanning = netScanManager.isScanning
        stopBleScanSafely()
        netScanManager.stop(this)
        updateBleStatusText()
        updateNetScanButtonText()
        if (wasNetScanning) {
            binding.netStatusText.text = "Stopped. ${latestNetDevices.size} device(s) found."
        }
        if (::sweep.isInitialized) {
            sweep.stop()
        }
        // Lock now or after the chosen delay, as the leave policy decides.
        val power = getSystemService(POWER_SERVICE) as PowerManager
        val delay = AutoLock.delay(this)
        // The lock decision depends on the chosen delay, whether the screen is interactive,
        // whether the activity is finishing and whether a note is being written.
        val decision = LockPolicy.onLeave(
            delay = delay,
            screenOn = power.isInteractive,
            finishing = isFinishing,
            noteInProgress = noteInProgress(),
        )
        if (decision == LockPolicy.Decision.LOCK_NOW) {
            lockWithDraft()
        } else {
            // When the lock is deferred, the sweep keeps its draft, and lockWithDraft runs once
            // delay.millis has passed.
            if (::sweep.isInitialized) {
                sweep.keepDraft()
            }
            AutoLock.begin(
                this, delay.millis,
            ) { lockWithDraft() }
        }
    }

    /**
     * Expires a pending lock before the activity is destroyed.
     */
    override fun onDestroy() {
        if (AutoLock.isPending()) {
            AutoLock.expireNow()
        }
        super.onDestroy()
    }

    /**
     * Is the user mid-note right now? A non-empty incident input or an incident
     * save still in flight.
     */
    private fun noteInProgress(): Boolean {
        // Input that is only whitespace counts as empty. An incident save still running counts on
        // any tab, but typed text only counts on INCIDENTS.
        val typed = binding.incidentDescInput.text?.toString()?.trim().orEmpty().isNotEmpty() ||
            binding.incidentHandleInput.text?.toString()?.trim().orEmpty().isNotEmpty() ||
            binding.incidentEvidenceInput.text?.toString()?.trim().orEmpty().isNotEmpty()
        val inFlight = pendingIncidentSave?.isActive == true
        return (currentTab == Tab.INCIDENTS && typed) || inFlight
    }

    private fun stopBleScanSafely() {
        try {
            // With no adapter, a null scanner is passed to stop. If stopping throws
            // SecurityException, the manager is cleared instead so onStop can finish.
            bleScanManager.stop(bluetoothAdapter?.bluetoothLeScanner)
        } catch (_: SecurityException) {
            bleScanManager.clear()
        }
    }

    /**
     * Every value is read from the views and fields before VaultManager.lock is called, so the
     * lock block works on a snapshot and never touches the views.
     */
    private fun lockWithDraft() {
        val description = binding.incidentDescInput.text?.toString()?.trim().orEmpty()
        val handle = binding.incidentHandleInput.text?.toString()?.trim().orEmpty()
        val platform = binding.incidentPlatformInput.text?.toString()?.trim().orEmpty()
        val evidence = binding.incidentEvidenceInput.text?.toString()?.trim().orEmpty()
        val dateText = binding.incidentDateInput.text?.toString()?.trim().orEmpty()
        // Fall back to today when the date field does not hold a valid ISO date.
        val date = dateText.takeIf { runCatching { LocalDate.parse(it) }.isSuccess } ?: todayString()
        val editingId = editingIncidentId
        // takeIf drops a completed job, so only an in-flight save is waited on.
        val pendingSave = pendingIncidentSave?.takeIf { it.isActive }
        // The isInitialized checks are needed because reading an unset lateinit property throws.
        val homeWrite = if (::home.isInitialized) home.pendingWrite() else null
        val sweepWrite = if (::sweep.isInitialized) sweep.pendingWrite() else null
        // Only an open incident form with real content counts as a draft.
        val hasDraft = currentTab == Tab.INCIDENTS &&
            (description.isNotBlank() || handle.isNotBlank() || evidence.isNotBlank())
        // Waits for the incident save, then the home write, then the sweep write, and only after
        // that saves the draft. The draft write therefore starts once all earlier writes have
        // finished.
        // The sweep's own draft is saved too, before the incident draft.
        VaultManager.lock(this) { lockDb ->
            // Platform and date alone never make a draft; at least description, handle or evidence
            // must be non-blank.
            persistLockDraft(
                this@MainActivity, pendingSave, homeWrite, sweepWrite, lockDb,
                if (::sweep.isInitialized) sweep else null,
                hasDraft, editingId, date, platform, handle, description, evidence,
            )
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the first ACTION_DOWN of a press counts; repeatCount == 0 excludes auto-repeats
        // while the key is held.
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN &&
            event.action == KeyEvent.ACTION_DOWN &&
            event.repeatCount == 0
        ) {
            val now = System.currentTimeMillis()
            volumeDownPressTimestamps.add(now)
            // Sliding five-second window. Presses at 0, 1000, 2000, 3000 and 4500 ms all stay, so
            // the size reaches 5 and the lock fires. If the fifth press comes at 6000 instead, the
            // 0 ms entry is dropped (6000 > 5000), leaving 4 and a "4/5" toast.
            volumeDownPressTimestamps.removeAll { now - it > PANIC_CHORD_WINDOW_MILLIS }
            when {
                volumeDownPressTimestamps.size >= PANIC_CHORD_COUNT -> {
                    // Emptied so that a fresh sequence starts from zero after locking.
                    volumeDownPressTimestamps.clear()
                    panicLock()
                }
                // A lone press shows nothing; counts of 2 to 4 show progress.
                volumeDownPressTimestamps.size > 1 -> Toast.makeText(
                    this,
                    "Panic lock: ${volumeDownPressTimestamps.size}/$PANIC_CHORD_COUNT",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        // Always passed on, so volume keys keep their normal effect even while counting toward a
        // lock.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Same as the lock button, but it also clears the clipboard with the flag set to true before
     * switching to LockActivity.
     */
    private fun panicLock() {
        lockWithDraft()
        ClipboardBleach.clear(this, true)
        startActivity(Intent(this, LockActivity::class.java))
        finish()
    }

    private fun wireUpUi() {
        binding.lockButton.setOnClickListener {
            lockWithDraft()
            startActivity(Intent(this, LockActivity::class.java))
            finish()
        }

        // Bottom nav: branch selection only. The SAME branch tapped again
        // pops back to its home.
        binding.bottomNav.setOnItemSelectedListener { item ->
            if (syncingNav) return@setOnItemSelectedListener true
            // Unknown item ids are ignored; returning true still marks the item as selected.
            when (item.itemId) {
                R.id.tabHomeButton -> showTab(Tab.HOME)
                R.id.tabSweepButton -> showTab(Tab.SWEEP)
                R.id.tabResourcesButton -> showTab(Tab.RESOURCES)
                R.id.tabIncidentsButton -> showTab(Tab.INCIDENTS)
            }
            true
        }
        binding.bottomNav.setOnItemReselectedListener { item ->
            if (syncingNav) return@setOnItemReselectedListener
            // Only a non-top-level tab under the same nav item pops to its parent; reselecting a
            // top-level tab does nothing.
            if (item.itemId == navItemFor(currentTab) && currentTab !in topLevel) {
                showTab(parentOf(currentTab))
            }
        }
        // Registered with this activity as lifecycle owner, so AndroidX removes it when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backToParent)

        binding.toolsButton.setOnClickListener {
            // labels has one more entry than tools, and the labels must stay in the same order as
            // tools. Index 6 ("Licenses") falls through to the else branch below.
            val tools = listOf(Tab.SAFE_START, Tab.CADENCE, Tab.ACCESS_LOG, Tab.BLE, Tab.NET, Tab.AUDIT)
            val labels = arrayOf(
                "Travel & latest start",
                "Security checklist",
                "Access history",
                "Bluetooth observations",
                "Local network",
                "Device settings audit",
                "Licenses",
            )
            SecureDialogBuilder(this)
                .setTitle("Tools")
                .setItems(labels) { _, which ->
                    if (which < tools.size) {
                        toolParent = Tab.HOME
                        showTab(tools[which])
                    } else {
                        // Shows the bundled third-party notices.
                        val text = resources.openRawResource(R.raw.third_party_notices)
                            .bufferedReader().use { it.readText() }
                        // Selectable so that notice text can be copied.
                        val body = TextView(this).apply {
                            setText(text)
                            setPadding(24, 24, 24, 24)
                            setTextIsSelectable(true)
                        }
                        SecureDialogBuilder(this)
                            .setTitle("Licenses")
                            .setView(ScrollView(this).apply { addView(body) })
                            .setPositiveButton("Close", null)
                            .show()
                    }
                }
                .show()
        }

        binding.bleScanToggleButton.setOnClickListener { onBleScanToggleClicked() }
        // Clearing also resets bleScanRan, so the screen behaves as if no scan has run.
        binding.bleClearButton.setOnClickListener { bleScanManager.clear(); bleScanRan = false }
        binding.bleFilterToggleButton.setOnClickListener {
            bleShowAllDevices = !bleShowAllDevices
            binding.bleFilterToggleButton.text =
                if (bleShowAllDevices) "Known formats + unknowns" else "Show all formats"
            renderBleDevices(latestBleDevices)
        }
        binding.bleSaveSessionButton.setOnClickListener { showBleSaveSessionDialog() }
        updateBleStatusText()

        binding.netScanToggleButton.setOnClickListener { onNetScanToggleClicked() }
        binding.netClearButton.setOnClickListener { netScanManager.clear(); netScanRan = false }
        // Initial status, shown before the first network scan.
        binding.netStatusText.text = "Idle. Tap Start scan."
        updateNetScanButtonText()

        binding.runAuditButton.setOnClickListener { onRunAuditClicked() }

        // Travel & latest start: editing any input marks the result stale and
        // disables saving until it is calculated again.
        binding.safeStartDepartureInput.setOnClickListener { showSafeStartTimePicker() }
        binding.safeStartCalculateButton.setOnClickListener { onCalculateSafeStart() }
        binding.safeStartSaveButton.setOnClickListener { showSafeStartLabelDialog() }
        // One shared handler for all three inputs, so any change disables saving until the next
        // calculation.
        val staleResult: () -> Unit = {
            binding.safeStartSaveButton.isEnabled = false
            binding.safeStartResultText.text = "Calculate with the current values"
        }
        binding.safeStartSessionLengthInput.doOnTextChanged { _, _, _, _ -> staleResult() }
        binding.safeStartBufferInput.doOnTextChanged { _, _, _, _ -> staleResult() }
        binding.safeStartDepartureInput.doOnTextChanged { _, _, _, _ -> staleResult() }

        // Prefilled with today; lockWithDraft also falls back to today if this text stops parsing
        // as an ISO date.
        binding.incidentDateInput.setText(todayString())
        binding.incidentDateInput.setOnClickListener { showDatePicker() }
        binding.incidentSaveButton.setOnClickListener { onSaveIncident() }
        binding.notesQuickNoteButton.setOnClickListener { showQuickCaptureDialog() }
        binding.incidentCancelEditButton.setOnClickListener { cancelIncidentEdit() }

        binding.incidentFilterSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The as? cast yields null for a non-String item, which behaves like "no filter".
                selectedFilterHandle = if (position == 0) null else parent?.getItemAtPosition(position) as? String
                renderIncidents()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.incidentSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Re-renders the incident list on every text change, together with the spinner and
            // follow-up filters.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderIncidents()
            override fun afterTextChanged(s: Editable?) = Unit
        })

        binding.followUpOnlyCheck.setOnCheckedChangeListener { _, _ -> renderIncidents() }

        // Only the exact extra value "sweep" opens Sweep; a missing or different value opens Home.
        showTab(if (intent?.getStringExtra("open_tab") == "sweep") Tab.SWEEP else Tab.HOME)
    }

    /**
     * For example, back from RESOURCES goes to HOME, while back from BLE goes to whatever
     * toolParent holds at that moment.
     */
    private fun parentOf(tab: Tab): Tab = if (tab in topLevel) Tab.HOME else toolParent

    /**
     * Tool screens highlight their parent's item; with toolParent HOME, BLE or AUDIT highlight the
     * home button.
     */
    private fun navItemFor(tab: Tab): Int = when (if (tab in topLevel) tab else toolParent) {
        Tab.HOME -> R.id.tabHomeButton
        Tab.RESOURCES -> R.id.tabResourcesButton
        Tab.SWEEP -> R.id.tabSweepButton
        Tab.INCIDENTS -> R.id.tabIncidentsButton
        else -> R.id.tabHomeButton
    }

    /**
     * A null subtitle makes showTab hide the subtitle view rather than show empty text.
     */
    private fun titleFor(tab: Tab): Pair<String, String?> = when (tab) {
        Tab.HOME -> "Field Watch" to "Private vault"
        Tab.RESOURCES -> "Resources" to "Saved on this device"
        Tab.INCIDENTS -> "Notes" to "Private journal"
        Tab.SAFE_START -> "Travel & latest start" to null
        Tab.CADENCE -> "Security checklist" to null
        Tab.ACCESS_LOG -> "Access history" to null
        Tab.BLE -> "Bluetooth observations" to null
        Tab.NET -> "Local network" to null
        Tab.AUDIT -> "Device settings audit" to null
        Tab.SWEEP -> getString(R.string.sweep_title) to null
    }

    private fun showTab(tab: Tab) {
        currentTab = tab
        // HOME and RESOURCES share homePanel; showResourcesOnly switches which part of it is
        // shown, and is skipped until home is initialized.
        binding.homePanel.visibility = if (tab == Tab.HOME || tab == Tab.RESOURCES) View.VISIBLE else View.GONE
        if (::home.isInitialized) home.showResourcesOnly(tab == Tab.RESOURCES)
        binding.cadencePanel.visibility = if (tab == Tab.CADENCE) View.VISIBLE else View.GONE
        binding.incidentsPanel.visibility = if (tab == Tab.INCIDENTS) View.VISIBLE else View.GONE
        binding.accessLogPanel.visibility = if (tab == Tab.ACCESS_LOG) View.VISIBLE else View.GONE
        binding.blePanel.visibility = if (tab == Tab.BLE) View.VISIBLE else View.GONE
        binding.netPanel.visibility = if (tab == Tab.NET) View.VISIBLE else View.GONE
        binding.auditPanel.visibility = if (tab == Tab.AUDIT) View.VISIBLE else View.GONE
        binding.safeStartPanel.visibility = if (tab == Tab.SAFE_START) View.VISIBLE else View.GONE
        binding.sweepPanel.visibility = if (tab == Tab.SWEEP) View.VISIBLE else View.GONE
        // Entering SWEEP refreshes it and every other tab calls stop, including repeated calls
        // when sweep is not running.
        if (::sweep.isInitialized) {
            if (tab == Tab.SWEEP) sweep.refresh() else sweep.stop()
        }

        val (title, subtitle) = titleFor(tab)
        binding.screenTitle.text = title
        binding.screenSubtitle.text = subtitle.orEmpty()
        binding.screenSubtitle.visibility = if (subtitle != null) View.VISIBLE else View.GONE

        // The flag brackets only the assignment, so a selection listener can tell this
        // programmatic change from a user tap.
        syncingNav = true
        binding.bottomNav.selectedItemId = navItemFor(tab)
        syncingNav = false

        backToParent.isEnabled = tab != Tab.HOME
        // Leaving a tool screen via a top-level tab forgets its parent, so later tool screens
        // default back to HOME.
        if (tab in topLevel) toolParent = Tab.HOME

        // Requires bleScanManager and netScanManager to be initialized before the first showTab,
        // unlike home and sweep, which are checked.
        if (tab != Tab.BLE && bleScanManager.isScanning) {
            stopBleScanSafely()
            updateBleStatusText()
        }
        if (tab != Tab.NET && netScanManager.isScanning) {
            netScanManager.stop(this)
            binding.netStatusText.text = "Stopped. ${latestNetDevices.size} device(s) found."
            updateNetScanButtonText()
        }
    }

    /**
     * coroutineScope suspends until every launched collector completes, so the caller waits for as
     * long as the flows keep emitting.
     */
    private suspend fun observeData(): Job = coroutineScope {
        launch { observeChecklistAndIncidents(this@MainActivity) }
        launch { observeAccessEvents(this@MainActivity) }
        launch { observeSafeStartEntries(this@MainActivity) }
        launch { db.fieldEntryDao().observeAll().collect(FieldHomeCollector(this@MainActivity)) }
    }

    /**
     * Computes the latest incident date once and applies it to all four categories.
     */
    fun renderCadence(items: List<ChecklistItem>, incidents: List<Incident>) {
        val mostRecentDate = incidents.maxByOrNull { it.date }?.date
        renderCadenceCategory(binding.weeklyContainer, items, ChecklistCategory.WEEKLY, mostRecentDate)
        renderCadenceCategory(binding.monthlyContainer, items, ChecklistCategory.MONTHLY, mostRecentDate)
        renderCadenceCategory(binding.quarterlyContainer, items, ChecklistCategory.QUARTERLY, mostRecentDate)
        renderCadenceCategory(binding.afterIncidentContainer, items, ChecklistCategory.AFTER_INCIDENT, mostRecentDate)
    }

    private fun renderCadenceCategory(
        container: android.widget.LinearLayout,
        allItems: List<ChecklistItem>,
        category: ChecklistCategory,
        mostRecentIncidentDate: String?
    ) {
        container.removeAllViews()

        // Consolidated sort and filter:
        // 1. Category filter
        // 2. Overdue first
        // 3. Last done ascending, never done first
        // 4. Label ascending
        val filtered = allItems.filter { it.category == category.name }
        // Descending on the Boolean puts true first: an overdue "Zeta" is listed before a current
        // "Alpha", and ties fall back to the last-done date, then to label order.
        val items = filtered.sortedWith(
            CadenceThenByComparator(CadenceOverdueComparator(mostRecentIncidentDate))
                .thenBy { it.label }
        )

        val inflater = LayoutInflater.from(this)
        items.forEach { item ->
            val itemBinding = ItemCadenceEntryBinding.inflate(inflater, container, false)
            // Computed again per item to choose the prefix, text colour and background, and it
            // matches the value used for sorting.
            val overdue = item.isOverdue(mostRecentIncidentDate)

            itemBinding.itemLabel.text = if (overdue) "⚠ ${item.label}" else item.label
            itemBinding.itemLabel.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (overdue) R.color.errorRed else R.color.onSurface
                )
            )

            val meta = buildString {
                append("Last done: ")
                // A null lastDone shows as "Never".
                append(item.lastDone ?: "Never")
            }
            itemBinding.itemMeta.text = meta
            itemBinding.root.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    if (overdue) R.color.overdueBackground else R.color.surface
                )
            )

            // The listener captures the item as rendered; only its id and today's date are
            // written.
            itemBinding.markDoneButton.setOnClickListener {
                // The update runs on the IO dispatcher and nothing here redraws the list; the new
                // state appears only when checklistDao().observeAll() emits.
                lifecycleScope.launch(Dispatchers.IO) {
                    markChecklistItemDone(item)
                }
            }

            container.addView(itemBinding.root)
        }
    }

    /**
     * Opens the picker at the date already in the input when it parses as three numbers, otherwise
     * at the current date.
     */
    private fun showDatePicker() {
        val calendar = Calendar.getInstance()
        // Non-numeric pieces are dropped, so any input that does not yield exactly three numbers
        // leaves the calendar at today.
        val parts = binding.incidentDateInput.text.toString().split("-").mapNotNull { it.toIntOrNull() }
        if (parts.size == 3) {
            // Calendar months are zero-based, hence the minus one here and the plus one in the
            // callback.
            calendar.set(parts[0], parts[1] - 1, parts[2])
        }
        android.app.DatePickerDialog(
            this,
            { _, year, month, day ->
                binding.incidentDateInput.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day))
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
        ).show()
    }

    private fun onSaveIncident() {
        val dateStr = binding.incidentDateInput.text.toString().trim()
        val platform = binding.incidentPlatformInput.text.toString().trim()
        val handle = binding.incidentHandleInput.text.toString().trim()
        val description = binding.incidentDescInput.text.toString().trim()
        val evidence = binding.incidentEvidenceInput.text.toString().trim()
        // Text that does not parse as a date, including a blank field, becomes null instead of
        // throwing, and the check below rejects it.
        val parsedDate = runCatching { LocalDate.parse(dateStr) }.getOrNull()

        if (parsedDate == null || description.isBlank()) {
            Toast.makeText(this, "Enter a valid date and a note. Alias and platform are optional.", Toast.LENGTH_SHORT).show()
            return
        }

        // Read before launching, so this save targets the entry being edited at tap time even if
        // the form changes while the write runs.
        val editingId = editingIncidentId
        // Validation runs first, so an invalid repeat tap still shows the toast, while a valid tap
        // during a running write is silently dropped.
        if (pendingIncidentSave?.isActive == true) return
        incidentSaveSucceeded = false
        binding.incidentSaveButton.isEnabled = false
        pendingIncidentSave = lifecycleScope.launch {
            try {
                // Not cancellable so a started write always completes
                withContext(NonCancellable + Dispatchers.IO) {
                    saveIncident(editingId, dateStr, platform, handle, description, evidence)
                }
                // Reached only when the write returns without throwing, so a failed save keeps the
                // typed fields for a retry.
                cancelIncidentEdit()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, "Note not saved. ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Re-enables the button on both success and failure.
                binding.incidentSaveButton.isEnabled = true
            }
        }
    }

    private fun cancelIncidentEdit() {
        editingIncidentId = null
        // Refills the date instead of blanking it, so the next entry starts with a date in place.
        binding.incidentDateInput.setText(todayString())
        binding.incidentPlatformInput.setText("")
        binding.incidentHandleInput.setText("")
        binding.incidentDescInput.setText("")
        binding.incidentEvidenceInput.setText("")
        binding.incidentFormTitle.setText("Log an incident")
        binding.incidentSaveButton.setText("Save incident")
        binding.incidentCancelEditButton.visibility = View.GONE
    }

    private fun editIncident(incident: Incident) {
        editingIncidentId = incident.id
        binding.incidentDateInput.setText(incident.date)
        binding.incidentPlatformInput.setText(incident.platform)
        binding.incidentHandleInput.setText(incident.handle)
        binding.incidentDescInput.setText(incident.description)
        binding.incidentEvidenceInput.setText(incident.evidenceLocation)
        binding.incidentFormTitle.setText("Edit incident")
        binding.incidentSaveButton.setText("Update incident")
        binding.incidentCancelEditButton.visibility = View.VISIBLE
    }

    private fun deleteIncident(incident: Incident) {
        SecureDialogBuilder(this)
            .setTitle("Delete this incident entry?")
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch(Dispatchers.IO) { deleteIncidentFromDb(this@MainActivity, incident) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showQuickCaptureDialog() {
        val dialogBinding = DialogQuickCaptureBinding.inflate(LayoutInflater.from(this))
        val dialog = SecureDialogBuilder(this)
            .setView(dialogBinding.root)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .create()
        // Replace the default click handler so the dialog stays open on invalid input
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val handle = dialogBinding.quickHandleInput.text.toString().trim()
                val note = dialogBinding.quickNoteInput.text.toString().trim()
                if (note.isEmpty()) {
                    Toast.makeText(this, "Add at least one line. Alias is optional.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The same single-write guard as the form, so the dialog cannot start a write
                // while a form save is still running.
                if (pendingIncidentSave?.isActive == true) return@setOnClickListener
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                incidentSaveSucceeded = false
                pendingIncidentSave = lifecycleScope.launch {
                    saveQuickCapture(dialog, dialogBinding, this@MainActivity, handle, note)
                }
            }
        }
        dialog.show()
    }

    internal fun populateFilterSpinner(incidents: List<Incident>) {
        // Example: with the toggle off, handles "b", "", "a", "b" from regular notes become ["a",
        // "b"], and handles that appear only on app data notes are left out.
        val handles = incidents
            .filter { showAppDataNotes || !NoteKinds.isAppData(it.platform) }
            .map { it.handle }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
        // The all-handles label always sits at index 0, so each handle's spinner index is its
        // position in handles plus one.
        val items = listOf(allHandlesLabel) + handles
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.incidentFilterSpinner.adapter = adapter

        // Maintain prior selection if still valid
        val currentIndex = if (selectedFilterHandle != null && handles.contains(selectedFilterHandle)) {
            items.indexOf(selectedFilterHandle)
        } else {
            0
        }
        binding.incidentFilterSpinner.setSelection(currentIndex)
        if (currentIndex == 0) selectedFilterHandle = null
    }

    internal fun renderIncidents() {
        renderIncidentRows()
        // Toggle for app data notes
        val appDataCount = latestIncidents.count { NoteKinds.isAppData(it.platform) }
        if (appDataCount > 0) {
            val toggleView = TextView(this)
            val label = if (showAppDataNotes) "Hide app data notes ($appDataCount)" else "Show app data notes ($appDataCount)"
            toggleView.text = label
            toggleView.setTextColor(ContextCompat.getColor(this, R.color.onSurfaceDim))
            toggleView.setPadding(0, 24, 0, 16)
            // A 48dp minimum touch height converted to pixels; at density 2.0 this gives 96.
            toggleView.minimumHeight = (48 * resources.displayMetrics.density).toInt()
            toggleView.gravity = android.view.Gravity.CENTER_VERTICAL
            toggleView.setOnClickListener {
                showAppDataNotes = !showAppDataNotes
                // Rebuilds the filter before redrawing, so the handle choices match the newly
                // shown or hidden notes.
                populateFilterSpinner(latestIncidents)
                renderIncidents()
            }
            // Added after renderIncidentRows returns, so the toggle appears below the rows.
            binding.incidentListContainer.addView(toggleView)
        }
    }

    /** Filters the incidents by search text and flags, then lists them either for the selected
     * handle only or grouped by handle. */
    private fun renderIncidentRows() {
        // A blank query matches every note, because contains("") is always true.
        val query = binding.incidentSearchInput.text.toString().trim()
        val filtered = latestIncidents.filter { incident ->
            if (!showAppDataNotes && NoteKinds.isAppData(incident.platform)) return@filter false
            if (binding.followUpOnlyCheck.isChecked && !incident.needsFollowUp) return@filter false
            // A note passes if any of these five fields contains the query, ignoring case. For
            // example, "mail" matches the platform "Email".
            listOf(incident.date, incident.platform, incident.handle, incident.description, incident.evidenceLocation)
                .any { it.contains(query, ignoreCase = true) }
        }
        val container = binding.incidentListContainer
        // Cleared on every call so that repeated renders replace rows instead of stacking them.
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)
        if (filtered.isEmpty()) {
            val empty = TextView(this)
            empty.text = "No notes match these filters."
            empty.setTextColor(ContextCompat.getColor(this, R.color.onSurfaceDim))
            container.addView(empty)
            return
        }
        // Copied into a local so it smart-casts to non-null inside the branch.
        val handleFilter = selectedFilterHandle
        if (handleFilter != null) {
            // Only exact handle matches are kept, and the header count reflects those alone.
            val forHandle = filtered.filter { it.handle == handleFilter }.sortedWith(IncidentDateComparator())
            val header = TextView(this)
            header.text = "${forHandle.size} incident(s) logged for $handleFilter, in order."
            header.setTextColor(ContextCompat.getColor(this, R.color.onSurfaceDim))
            header.setPadding(0, 0, 0, 8)
            container.addView(header)
            for (incident in forHandle) {
                container.addView(buildIncidentRow(inflater, container, incident))
            }
            return
        }
        // Blank handles share one group. Keys sort by character code, so "(no handle)" comes
        // before "amy" and "zed".
        val groups = filtered.groupBy { it.handle.ifBlank { "(no handle)" } }
        for (handle in groups.keys.sorted()) {
            val header = TextView(this)
            header.text = "$handle  (${groups.getValue(handle).size})"
            header.setTextColor(ContextCompat.getColor(this, R.color.onSurface))
            header.setTypeface(header.typeface, Typeface.BOLD)
            header.setPadding(0, 16, 0, 6)
            container.addView(header)
            for (incident in groups.getValue(handle).sortedWith(IncidentRowsDateComparator())) {
                container.addView(buildIncidentRow(inflater, container, incident))
            }
        }
    }

    private fun buildIncidentRow(inflater: LayoutInflater, parent: ViewGroup, incident: Incident): View {
        val row = ItemIncidentRowBinding.inflate(inflater, parent, false)
        // The ⚡ prefix marks notes that need follow-up.
        val flag = if (incident.needsFollowUp) "⚡ " else ""
        row.rowHeader.text = "$flag${incident.date}  ·  ${incident.platform}  ·  ${incident.handle}"
        row.rowDescription.text = incident.description
        row.rowEvidence.text = if (incident.evidenceLocation.isNotBlank()) {
            "Evidence: ${incident.evidenceLocation}"
        } else {
            "Evidence location not recorded"
        }
        // Each listener captures the Incident this row was built from.
        row.rowEditButton.setOnClickListener { editIncident(incident) }
        row.rowDeleteButton.setOnClickListener { deleteIncident(incident) }
        // The QR button is relabelled and opens the text share preview.
        row.rowQrButton.text = "Share"
        row.rowQrButton.setOnClickListener { showIncidentQrDialog(incident) }
        return row.root
    }

    /**
     * The selections list follows the order of the labels: index 0 is alias and platform, 1 is
     * note text and 2 is evidence. Reordering the labels means reordering these arguments.
     */
    private fun showIncidentQrDialog(incident: Incident) {
        SharePreview.show(
            this,
            "Share incident note",
            listOf("Include alias and platform", "Include note text", "Include evidence reference"),
        ) { selections ->
            ShareText.incident(incident, selections[0], selections[1], selections[2])
        }
    }

    /**
     * Events are drawn in the order given; no sorting happens here.
     */
    fun renderAccessLog(events: List<AccessEvent>) {
        val container = binding.accessEventListContainer
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)
        // A fixed pattern with Locale.US keeps the timestamps independent of the device locale.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        if (events.isEmpty()) {
            val empty = TextView(this)
            empty.text = "No access events yet."
            empty.setTextColor(ContextCompat.getColor(this, R.color.onSurfaceDim))
            container.addView(empty)
            return
        }
        for (event in events) {
            val row = ItemAccessEventBinding.inflate(inflater, container, false)
            // valueOf throws IllegalArgumentException unless event.type is an exact constant name.
            // Because this when is exhaustive, a new constant needs its own branch.
            row.eventLabel.text = when (AccessEventType.valueOf(event.type)) {
                AccessEventType.VAULT_CREATED -> "Vault created"
                AccessEventType.UNLOCK_SUCCESS -> "Unlocked"
                AccessEventType.LOCK -> "Locked"
                AccessEventType.FAILED_ATTEMPTS_SUMMARY -> "⚠ ${event.count} failed unlock attempt(s) before this"
            }
            // Only the failed-attempts summary is tinted red.
            if (AccessEventType.valueOf(event.type) == AccessEventType.FAILED_ATTEMPTS_SUMMARY) {
                row.eventLabel.setTextColor(ContextCompat.getColor(this, R.color.errorRed))
            }
            row.eventTimestamp.text = format.format(Date(event.timestampMillis))
            container.addView(row.root)
        }
    }

    /**
     * On API 31 and up the runtime Bluetooth permissions are requested along with fine location;
     * earlier versions ask for location permissions only.
     */
    private fun requiredBlePermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * True only if every required permission is granted, so a partial grant counts as missing.
     */
    private fun hasBlePermissions(): Boolean =
        requiredBlePermissions().all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }


    /** Single control backed by the manager's state. Permission/adapter gating lives here; the
     * actual scan runs through the BleScanManager. */
    private fun onBleScanToggleClicked() {
        // A running scan always stops, whatever the permission or adapter state.
        if (bleScanManager.isScanning) {
            stopBleScanSafely()
            updateBleStatusText()
            return
        }
        // Checks run in order: adapter, then permissions, then enabled. The permission callback
        // calls startBleScan directly, and that method repeats the adapter check.
        val adapter = bluetoothAdapter ?: run {
            Toast.makeText(this, "This device doesn't support Bluetooth.", Toast.LENGTH_SHORT).show()
            return
        }
        if (!hasBlePermissions()) {
            blePermissionLauncher.launch(requiredBlePermissions())
            return
        }
        if (!adapter.isEnabled) {
            // This opens Bluetooth settings rather than enabling Bluetooth, so the user has to tap
            // again afterwards.
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            return
        }
        startBleScan()
    }

    /** Starts the scan through the BleScanManager, guarding against a missing or disabled
     * adapter, a missing scanner and revoked permissions. */
    private fun startBleScan() {
        // Checked again because the permission callback also calls this method.
        if (!hasBlePermissions()) return
        // A missing adapter, a disabled adapter and a missing scanner all give the same toast.
        val scanner = bluetoothAdapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: run {
            Toast.makeText(this, "Turn on Bluetooth first.", Toast.LENGTH_SHORT).show()
            return
        }
        if (!hasBlePermissions()) return
        bleScanRan = true
        // A failure to start is reported with a toast, and the status text is refreshed either
        // way.
        try {
            bleScanManager.start(scanner)
        } catch (_: SecurityException) {
            Toast.makeText(this, "Bluetooth permission changed. Try again.", Toast.LENGTH_LONG).show()
        } catch (_: IllegalStateException) {
            Toast.makeText(this, "Bluetooth is unavailable. Try again after turning it on.", Toast.LENGTH_LONG).show()
        }
        updateBleStatusText()
    }

    private fun updateBleStatusText() {
        val adapter = bluetoothAdapter
        // For example, 10 devices including 3 NOISE give "7 device(s) shown (3 recognized formats
        // hidden)".
        val visible = if (bleShowAllDevices) {
            latestBleDevices
        } else {
            latestBleDevices.filter { it.signalType != BleSignalType.NOISE }
        }
        val hiddenCount = latestBleDevices.size - visible.size
        val hiddenSuffix = if (!bleShowAllDevices && hiddenCount > 0) " ($hiddenCount recognized formats hidden)" else ""
        // The first true branch wins, so a stored scan error hides every other status.
        binding.bleStatusText.text = when {
            // surface a scan error, otherwise the normal status.
            bleScanManager.lastError != null -> bleScanManager.lastError
            adapter == null -> "This device doesn't support Bluetooth."
            !hasBlePermissions() -> "Bluetooth permission not granted. Tap Start scan if you want to allow it."
            !adapter.isEnabled -> "Bluetooth is off — tap Start scan to turn it on."
            bleScanManager.isScanning -> "Scanning… ${visible.size} device(s) shown$hiddenSuffix."
            latestBleDevices.isEmpty() -> "Idle. Tap Start scan."
            else -> "Stopped. ${visible.size} device(s) shown from the last scan$hiddenSuffix."
        }
        binding.bleScanToggleButton.text = if (bleScanManager.isScanning) "Stop scan" else "Start scan"
    }

    /**
     * The status is refreshed before the list so that both reflect the current scan state.
     */
    private fun renderBleDevices(devices: List<BleDevice>) {
        updateBleStatusText()
        bleListRenderer.render(
            devices,
            bleShowAllDevices,
            BleAlertTierFunction(this),
            BleCrossSessionNoteFunction(this),
        )
        // Keep an open live-view in sync with the latest scan sample.
        bleLiveViewAddress?.let { address ->
            devices.firstOrNull { it.address == address }?.let(::updateBleLiveViewBinding)
        }
    }

    /**
     * A device with a null stable key never counts as matched.
     */
    fun bleAlertTierFor(device: BleDevice): BleAlertTier {
        val key = device.stableKeyHex
        val matched = key != null && matchedBleKeySegments.containsKey(key)
        return BleAlertTiering.tierFor(device.signalType, device.rssi, matched)
    }

    /** Lists the sessions sharing this device's stable payload, when there are at least two. */
    fun bleCrossSessionNote(device: BleDevice): String? {
        // Returns null when there is no stable key or the key is unseen. ["A", "B"] gives
        // "Matching payload in sessions: A, B. …".
        val sessions = device.stableKeyHex?.let { matchedBleKeySegments[it] } ?: return null
        if (sessions.size < 2) return null
        return "Matching payload in sessions: ${sessions.joinToString(", ")}. This does not establish movement or tracking."
    }

    /**
     * The address and binding are recorded before the dialog shows, so renderBleDevices can
     * refresh it. The binding is filled once straight away from the passed device.
     */
    private fun showBleLiveViewDialog(device: BleDevice) {
        val dialogBinding = DialogBleLiveViewBinding.inflate(LayoutInflater.from(this))
        bleLiveViewAddress = device.address
        bleLiveViewBinding = dialogBinding
        updateBleLiveViewBinding(device)
        SecureDialogBuilder(this)
            .setView(dialogBinding.root)
            .setPositiveButton("Close", null)
            .setOnDismissListener {
                bleLiveViewAddress = null
                bleLiveViewBinding = null
            }
            .show()
    }

    // ---- BLE ----

    private fun updateBleLiveViewBinding(device: BleDevice) {
        // Returns at once when no live view is open, so this can be called on every scan update at
        // no cost.
        val liveBinding = bleLiveViewBinding ?: return
        // Uses a 24-hour clock under Locale.US, so the time format does not follow the device's
        // language settings.
        val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
        val explanation = BleExplainer.explain(device.signalType, device.signalLabel, device.name)
        // A blank custom label, whether empty or only spaces, falls back to the explainer's
        // headline.
        liveBinding.liveViewLabel.text =
            if (device.customLabel.isBlank()) explanation.headline else device.customLabel
        liveBinding.liveViewRssi.text = "${device.rssi} dBm"
        // The closeness band comes from the RSSI alone and goes before the explanation text.
        liveBinding.liveViewBand.text = BleExplainer.closeness(device.rssi) +
            "\n\n" + explanation.what +
            "\n\nSignal strength is not distance: walls, bodies and pockets change it, so compare readings as you move.\n\nWalk slowly and hold the phone still for a few seconds at each spot, because readings jump. A signal that gets stronger as you approach one spot is worth following; one reading proves nothing."
        // Shows the weakest and strongest readings this session, for example "-84 to -51 dBm".
        liveBinding.liveViewMinMax.text =
            "Session range: ${device.sessionMinRssi} to ${device.sessionMaxRssi} dBm"
        liveBinding.liveViewSeenCount.text = "Seen ${device.seenCount}x"
        liveBinding.liveViewTimestamps.text =
            "First seen ${timeFormat.format(Date(device.firstSeenMillis))} · last seen ${timeFormat.format(Date(device.lastSeenMillis))}"
        // A device with no recognised format or no manufacturer data gets fixed wording here
        // instead of a blank.
        val signalText = device.signalLabel ?: "no recognized format"
        val manufacturerText = device.manufacturerDataHex?.let { "data $it" } ?: "no manufacturer data"
        liveBinding.liveViewPayload.text =
            "Technical: address ${device.address} (changes every so often; a new address does not mean a new device) · $signalText · $manufacturerText"
        // This must run after the seen count is set above, because it appends to that text; for
        // example "Seen 4x" becomes "Seen 4x · note", and a null note leaves it unchanged.
        bleCrossSessionNote(device)?.let { note ->
            liveBinding.liveViewSeenCount.text = "${liveBinding.liveViewSeenCount.text} · $note"
        }
    }

    private fun showBleLabelDialog(device: BleDevice) {
        val labelBinding = DialogBleLabelBinding.inflate(LayoutInflater.from(this))
        // Prefills the current label so the user edits it rather than retyping it.
        labelBinding.labelInput.setText(device.customLabel)
        SecureDialogBuilder(this)
            .setView(labelBinding.root)
            .setPositiveButton("Save") { _, _ ->
                bleScanManager.setLabel(device.address, labelBinding.labelInput.text.toString().trim())
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showBleSaveSessionDialog() {
        val sessionBinding = DialogBleSaveSessionBinding.inflate(LayoutInflater.from(this))
        SecureDialogBuilder(this)
            .setView(sessionBinding.root)
            .setPositiveButton("Save") { _, _ ->
                val sessionLabelText = sessionBinding.sessionLabelInput.text.toString().trim()
                // An empty label closes the dialog without saving and without any message.
                if (sessionLabelText.isEmpty()) return@setPositiveButton
                saveBleSession(sessionLabelText)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The snapshot keeps the count tied to the devices on screen even if scan updates replace
     * latestBleDevices while the IO work runs.
     */
    private fun saveBleSession(label: String) {
        val snapshot = latestBleDevices
        lifecycleScope.launch {
            // The session is saved on the IO dispatcher, and the count returned drives the message.
            val count = withContext(Dispatchers.IO) { saveBleSessionPayloads(this@MainActivity, label, snapshot) }
            // This runs only after the count finishes, so any payloads just saved can show up in
            // the reloaded matches.
            matchedBleKeySegments = withContext(Dispatchers.IO) { this@MainActivity.purgeAndCompareSessions() }
            // Redraws from the current list, not the snapshot, so the new matches are applied to
            // what is on screen now.
            renderBleDevices(latestBleDevices)
            // A zero count means nothing was saved, so the message says so instead of naming the
            // label.
            val message = if (count > 0)
                "Saved $count comparable payload(s) under \"$label\"."
            else
                "No comparable Find My format payloads on screen — nothing to save."
            Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
        }
    }

    // ---- Network ----

    /**
     * On Android 13 (TIRAMISU) and later only NEARBY_WIFI_DEVICES is needed; earlier versions need
     * both location permissions.
     */
    private fun requiredNetPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
        else arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )

    /**
     * Every permission must be granted: coarse location granted with fine location denied gives
     * false.
     */
    private fun hasNetPermissions() = requiredNetPermissions().all {
        ContextCompat.checkSelfPermission(this, it) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * There are three outcomes: stop a running scan, request missing permissions, or start. With
     * permissions missing, the click only opens the request, and the launcher callback starts the
     * scan.
     */
    private fun onNetScanToggleClicked() {
        if (netScanManager.isScanning) {
            netScanManager.stop(this)
            binding.netStatusText.text = "Stopped. ${latestNetDevices.size} device(s) found."
            updateNetScanButtonText()
        } else if (!hasNetPermissions()) {
            netPermissionLauncher.launch(requiredNetPermissions())
        } else {
            netScanRan = true
            netScanManager.start(this)
            updateNetScanButtonText()
        }
    }

    private fun updateNetScanButtonText() {
        binding.netScanToggleButton.text =
            if (netScanManager.isScanning) "Stop scan" else "Start scan"
    }

    private fun renderNetDevices(devices: List<NetDevice>) {
        // The button text is refreshed first because a render can follow a change in scan state.
        updateNetScanButtonText()
        binding.netDeviceListContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        // An empty list shows only a placeholder and returns, so there is no summary and no help
        // button.
        if (devices.isEmpty()) {
            binding.netDeviceListContainer.addView(TextView(this).apply {
                text = "No devices seen yet."
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.onSurfaceDim))
            })
            return
        }

        // Each device gets one verdict; the same verdicts drive the summary
        // text, its colour and the order of the list.
        val gateway = netScanManager.gateway
        // Later calls to getValue depend on every sorted device being a key here; devices that are
        // equal share one entry.
        val explanations = devices.associateWith { NetExplainer.explain(it, gateway) }

        val summaryView = TextView(this).apply {
            text = NetExplainer.summary(explanations.values.toList())
            textSize = 17f
            // A single LOOK verdict anywhere turns the summary amber.
            val summaryColor = if (explanations.values.any { it.verdict == NetVerdict.LOOK })
                R.color.warningAmber else R.color.onSurface
            setTextColor(ContextCompat.getColor(this@MainActivity, summaryColor))
            // Sets 8dp of bottom padding in pixels; at a density of 2.75 that is 22px.
            setPadding(0, 0, 0, (8 * resources.displayMetrics.density).toInt())
        }
        binding.netDeviceListContainer.addView(summaryView)

        // The three-argument constructor applies the outlined Material style through its theme
        // attribute.
        binding.netDeviceListContainer.addView(
            MaterialButton(
                this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle,
            ).apply {
                text = "What does this list mean?"
                setOnClickListener {
                    // Scrollable, selectable guide to reading the list.
                    val guide = TextView(this@MainActivity).apply {
                        text = """
                            How to read this list

                            LOOK AT THIS: a device whose open ports or announced name are typical of a camera or video recorder. Many are harmless: a doorbell, a baby monitor, a media server, a recorder that belongs to you or to the place. It is a hint from what the device answered, not an identification.

                            Unrecognized: it answered the scan but gave no clear sign of what it is. A web page on port 80 or 443 is common to routers, printers, cameras and many gadgets.

                            Ordinary: the router, printers, TVs and speakers, computers and storage, smart-home accessories.

                            What this cannot see: devices on a different or guest network, devices the router keeps apart from each other (client isolation), cameras on mobile data, and cameras that record to a memory card or drive. A scan that finds nothing to look at does not show that no camera is present.

                            If something is worth a look: compare the list with the connected-devices list in the router, unplug the thing you think it is and rescan to see whether the entry disappears, and use the lens finder in the room.
                        """.trimIndent()
                        // The text is selectable so users can copy parts of the guide.
                        setTextIsSelectable(true)
                        textSize = 16f
                        // Sets 20dp of padding on each side; at a density of 3 that is 60px.
                        val pad = (20 * resources.displayMetrics.density).toInt()
                        setPadding(pad, pad, pad, pad)
                    }
                    // The guide is wrapped in a ScrollView so its long text can scroll inside the
                    // dialog.
                    SecureDialogBuilder(this@MainActivity)
                        .setView(ScrollView(this@MainActivity).apply { addView(guide) })
                        .setPositiveButton("Close", null)
                        .show()
                }
            }
        )

        val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
        // The sort is given each device's verdict, so its order follows the same verdicts as the
        // summary.
        for (device in NetExplainer.sort(devices) { explanations.getValue(it).verdict }) {
            val explanation = explanations.getValue(device)
            val itemBinding = ItemNetDeviceBinding.inflate(inflater, binding.netDeviceListContainer, false)

            // A null or blank custom label falls back to the explainer's headline.
            val netDisplayName = device.customLabel?.takeIf { it.isNotBlank() } ?: explanation.headline
            // Flagged takes priority over LOOK, and the colour below checks the same cases in the
            // same order, so the prefix and the colour always agree.
            itemBinding.deviceHeader.text = when {
                device.flagged -> "\uD83D\uDEA9 $netDisplayName"
                explanation.verdict == NetVerdict.LOOK -> "\uD83D\uDFE1 $netDisplayName"
                else -> netDisplayName
            }
            itemBinding.deviceHeader.setTextColor(
                ContextCompat.getColor(
                    this,
                    when {
                        device.flagged -> R.color.errorRed
                        explanation.verdict == NetVerdict.LOOK -> R.color.warningAmber
                        else -> R.color.onSurface
                    }
                )
            )

            // Empty port and service lists become null and are dropped; ports are sorted, so {443,
            // 80} shows as "ports 80,443".
            val facts = listOf(
                device.ip,
                "last ${timeFormat.format(Date(device.lastSeenMillis))}",
                device.openPorts.takeIf { it.isNotEmpty() }
                    ?.let { "ports ${it.sorted().joinToString(",")}" },
                device.mdnsServices.takeIf { it.isNotEmpty() }?.joinToString("; "),
            ).filterNotNull().joinToString(" · ")
            // Evidence lines (or the detail text) first, then the device facts.
            itemBinding.deviceMeta.text = (explanation.evidence?.lines()?.joinToString("\n")
                ?: explanation.detail) + "\n" + facts

            // A flagged device's button reads "Edit label", and both versions open the same
            // dialog.
            itemBinding.flagButton.text = if (device.flagged) "Edit label" else "Flag"
            itemBinding.flagButton.setOnClickListener { showNetLabelDialog(device) }
            binding.netDeviceListContainer.addView(itemBinding.root)
        }
    }

    /**
     * Works like the Bluetooth label dialog, but the label is stored by IP address, not device
     * address.
     */
    private fun showNetLabelDialog(device: NetDevice) {
        val dialogBinding = DialogNetLabelBinding.inflate(LayoutInflater.from(this))
        dialogBinding.labelInput.setText(device.customLabel)
        SecureDialogBuilder(this)
            .setView(dialogBinding.root)
            .setPositiveButton("Save") { _, _ ->
                netScanManager.setLabel(device.ip, dialogBinding.labelInput.text.toString().trim())
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Permission is requested only when it is not already granted; granted or not, the flow ends
     * in runAudit.
     */
    private fun onRunAuditClicked() {
        val hasPhoneStatePermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_PHONE_STATE,
        ) == PackageManager.PERMISSION_GRANTED

        if (hasPhoneStatePermission) {
            runAudit()
        } else {
            auditPermissionLauncher.launch(Manifest.permission.READ_PHONE_STATE)
        }
    }

    private fun runAudit() {
        // The button stays disabled until the coroutine finishes, so a second tap cannot start an
        // overlapping audit.
        binding.runAuditButton.isEnabled = false
        binding.runAuditButton.text = "Running…"

        // lifecycleScope cancels the audit if the activity is destroyed, so the views are not
        // touched afterwards; rendering and re-enabling happen once PerimeterAuditor.run returns.
        lifecycleScope.launch {
            val result = PerimeterAuditor.run(this@MainActivity)
            renderAuditResult(result)
            binding.runAuditButton.isEnabled = true
            binding.runAuditButton.text = "Run Audit"
        }
    }

    private fun renderAuditResult(result: AuditResult) {
        bindAuditStatus(binding.auditVpnStatusText, result.vpnActive)
        bindAuditStatus(binding.auditAdbStatusText, result.adbEnabled)
        bindAuditStatus(binding.auditAccessibilityStatusText, result.accessibilityEnabled)
        bindAuditStatus(binding.auditCellularStatusText, result.cellularDowngrade)
        // Unlike the four checks, the cellular detail is shown as raw text without a status
        // mapping.
        binding.auditCellularDetailText.text = result.cellularDetail
    }

    private fun bindAuditStatus(view: TextView, status: AuditStatus) {
        // The when covers every AuditStatus value, so adding a status forces a label and colour to
        // be chosen here before the code compiles.
        val (label, colorRes) = when (status) {
            AuditStatus.SAFE -> "STATE OK" to R.color.goodGreen
            AuditStatus.WARNING -> "REVIEW" to R.color.warningAmber
            AuditStatus.UNKNOWN -> "UNKNOWN" to R.color.onSurfaceDim
        }
        view.text = label
        view.setTextColor(ContextCompat.getColor(this, colorRes))
    }

    private fun showSafeStartTimePicker() {
        val calendar = Calendar.getInstance()
        // Reopening the picker starts from the earlier choice, e.g. 1110 sets 18 and 30; otherwise
        // it starts from the current time.
        safeStartDepartureMinutes?.let { existing ->
            calendar.set(Calendar.HOUR_OF_DAY, existing / 60)
            calendar.set(Calendar.MINUTE, existing % 60)
        }
        TimePickerDialog(
            this,
            { _, hour, minute ->
                val picked = hour * 60 + minute
                // Stored as hour * 60 + minute, e.g. 07:45 gives 465, in the same units the
                // calculator and the saved entries use.
                safeStartDepartureMinutes = picked
                binding.safeStartDepartureInput.setText(
                    SafeStartCalculator.formatMinutesOfDay(picked),
                )
            },
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            true,
        ).show()
    }

    private fun onCalculateSafeStart() {
        val departure = safeStartDepartureMinutes
        if (departure == null) {
            Toast.makeText(this, "Pick a return departure time first.", Toast.LENGTH_SHORT).show()
            return
        }
        val sessionLength =
            binding.safeStartSessionLengthInput.text.toString().toIntOrNull()
        val buffer = binding.safeStartBufferInput.text.toString().toIntOrNull()
        // Each duration must lie in 0..1439 and their sum must stay under 1440, so the start is
        // never more than one day back; 600 + 840 = 1440 is rejected.
        if (
            sessionLength == null || buffer == null ||
            sessionLength !in 0..1439 || buffer !in 0..1439 || sessionLength + buffer >= 1440
        ) {
            Toast.makeText(
                this,
                "Use nonnegative durations totalling less than 24 hours.",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        val latestStart = SafeStartCalculator.latestSafeStartMinutes(
            returnDepartureMinutesOfDay = departure,
            sessionLengthMinutes = sessionLength,
            bufferMinutes = buffer,
        )
        safeStartLastResultMinutes = latestStart
        // A negative raw difference means the start falls on the day before; e.g. departure 360
        // (06:00), session 300 and buffer 120 give -60, so the text gets " (previous day)".
        val crossesMidnight = departure - sessionLength - buffer < 0
        binding.safeStartResultText.text =
            SafeStartCalculator.formatMinutesOfDay(latestStart) +
            if (crossesMidnight) " (previous day)" else ""
        // Save becomes available once a result has been shown.
        binding.safeStartSaveButton.isEnabled = true
    }

    private fun showSafeStartLabelDialog() {
        val dialogBinding = DialogSafeStartLabelBinding.inflate(LayoutInflater.from(this))
        SecureDialogBuilder(this)
            .setView(dialogBinding.root)
            .setPositiveButton("Save") { _, _ ->
                val label = dialogBinding.safeStartLabelInput.text.toString().trim()
                // A blank or whitespace-only label closes the dialog without saving anything.
                if (label.isNotEmpty()) {
                    saveSafeStartEntry(label)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun saveSafeStartEntry(label: String) {
        // The fields are read again at save time rather than taken from the last result; if one
        // was cleared or made non-numeric, the save returns silently.
        val departure = safeStartDepartureMinutes ?: return
        val sessionLength =
            binding.safeStartSessionLengthInput.text.toString().toIntOrNull() ?: return
        val buffer = binding.safeStartBufferInput.text.toString().toIntOrNull() ?: return

        lifecycleScope.launch {
            // The store call runs on the IO dispatcher so the main thread is not blocked.
            withContext(Dispatchers.IO) {
                saveSafeStartEntryOnIo(label, departure, sessionLength, buffer)
            }
        }
    }

    internal fun renderSafeStartEntries(entries: List<SafeStartEntry>) {
        // Clearing first means each call replaces the list instead of appending duplicates.
        binding.safeStartEntryListContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        entries.forEach { entry ->
            val entryBinding =
                ItemSafeStartEntryBinding.inflate(
                    inflater,
                    binding.safeStartEntryListContainer,
                    false,
                )
            entryBinding.entryLabel.text = entry.label
            // Stored entries are re-validated before display. Rows too damaged to
            // recompute are marked as unsafe to use instead of crashing on Use.
            val latestSafeStart = runCatching {
                SafeStartCalculator.latestSafeStartMinutes(
                    returnDepartureMinutesOfDay = entry.returnDepartureMinutesOfDay,
                    sessionLengthMinutes = entry.sessionLengthMinutes,
                    bufferMinutes = entry.bufferMinutes,
                )
            }.getOrNull()
            entryBinding.entryDetail.text =
                if (latestSafeStart == null) {
                    "Saved times need review. Create a corrected entry before using this plan."
                } else {
                    "Leave by " +
                        SafeStartCalculator.formatMinutesOfDay(entry.returnDepartureMinutesOfDay) +
                        " · ${entry.sessionLengthMinutes}min + ${entry.bufferMinutes}min buffer " +
                        "→ latest start " +
                        SafeStartCalculator.formatMinutesOfDay(latestSafeStart)
                }
            // A row whose recalculation threw keeps its Use button disabled, so a damaged plan
            // cannot be loaded into the inputs.
            entryBinding.entryUseButton.isEnabled = latestSafeStart != null
            entryBinding.entryUseButton.setOnClickListener {
                // Use copies the saved values into the same fields a person fills in and then
                // reruns onCalculateSafeStart, so the result text and Save state match a manual
                // entry.
                safeStartDepartureMinutes = entry.returnDepartureMinutesOfDay
                binding.safeStartDepartureInput.setText(
                    SafeStartCalculator.formatMinutesOfDay(entry.returnDepartureMinutesOfDay),
                )
                binding.safeStartSessionLengthInput.setText(entry.sessionLengthMinutes.toString())
                binding.safeStartBufferInput.setText(entry.bufferMinutes.toString())
                onCalculateSafeStart()
                // Scrolling to the top brings the refreshed result into view.
                binding.safeStartPanel.smoothScrollTo(0, 0)
            }
            entryBinding.entryDeleteButton.setOnClickListener {
                SecureDialogBuilder(this)
                    .setTitle("Delete this saved travel plan?")
                    .setMessage(entry.label)
                    .setPositiveButton("Delete") { _, _ ->
                        lifecycleScope.launch { deleteSafeStartEntryInBackground(entry) }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            binding.safeStartEntryListContainer.addView(entryBinding.root)
        }
    }
}
