/*
 * Runs the app's main tabbed screen. It builds the view binding, wires a shake detector to a panic
 * lock, and sets up Bluetooth and network scanners. Each scanner pushes its latest device list
 * into fields that the renderers and row-tap handlers read. Scans and the audit only run after
 * permission launchers report back. A back-press callback moves from the current tab to its parent
 * tab, and a fixed set of tabs counts as top level.
 */
package com.sollemex.fieldwatch

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.hardware.SensorManager
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import com.sollemex.fieldwatch.ble.BleDevice
import com.sollemex.fieldwatch.ble.BleListRenderer
import com.sollemex.fieldwatch.ble.BleScanManager
import com.sollemex.fieldwatch.data.AppDatabase
import com.sollemex.fieldwatch.data.Incident
import com.sollemex.fieldwatch.databinding.ActivityMainBinding
import com.sollemex.fieldwatch.databinding.DialogBleLiveViewBinding
import com.sollemex.fieldwatch.field.FieldHomeController
import com.sollemex.fieldwatch.lock.ShakeDetector
import com.sollemex.fieldwatch.net.NetDevice
import com.sollemex.fieldwatch.net.NetworkScanManager
import com.sollemex.fieldwatch.sweep.SweepController
import kotlinx.coroutines.Job

class MainActivity : SecureActivity() {

    /**
     * Screens the activity can show; currentTab and toolParent hold one of these, and topLevel
     * marks the subset treated as roots.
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
    private lateinit var bleScanManager: BleScanManager
    private var bluetoothAdapter: BluetoothAdapter? = null
    private lateinit var netScanManager: NetworkScanManager

    // Most recent device and incident lists.
    private var latestBleDevices: List<BleDevice> = emptyList()
    /**
     * Keyed by String, each entry holding a list of strings; filled alongside the BLE device list.
     */
    private var matchedBleKeySegments: Map<String, List<String>> = emptyMap()
    private var latestNetDevices: List<NetDevice> = emptyList()
    internal var latestIncidents: List<Incident> = emptyList()

    internal var lastUsedPlatform: String = ""
    private val allHandlesLabel = "All handles (grouped)"
    private var selectedFilterHandle: String? = null

    private var editingIncidentId: Long? = null

    private var pendingIncidentSave: Job? = null
    /**
     * Marked volatile so a write made on one thread is visible to a read on another without extra
     * locking.
     */
    @Volatile
    internal var incidentSaveSucceeded: Boolean = false

    private var observers: Job? = null
    private var wired = false

    private lateinit var binding: ActivityMainBinding

    private var currentTab: Tab = Tab.HOME

    private var toolParent: Tab = Tab.HOME

    private var safeStartLastResultMinutes: Int? = null
    private var safeStartDepartureMinutes: Int? = null

    private var bleLiveViewAddress: String? = null
    private var bleLiveViewBinding: DialogBleLiveViewBinding? = null

    private var showAppDataNotes = false

    // Timestamps of recent volume-down presses, for the panic-chord detector.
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

    private var netScanRan = false

    private var bleScanRan = false
    private var bleShowAllDevices = false
    private var syncingNav = false

    /**
     * Hands the combined grant result to whichever caller stored onSweepPermissions. It then
     * clears the callback so a later result cannot reach a stale caller.
     */
    private val sweepPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        onSweepPermissions?.invoke(result.values.all { it })
        onSweepPermissions = null
    }

    /**
     * runAudit is called whether the permission was granted or denied; the result value is not
     * inspected.
     */
    private val auditPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        runAudit()
    }

    /**
     * Tabs considered roots of the navigation; the others are reached from one of these.
     */
    private val topLevel: Set<Tab> = setOf(
        Tab.HOME, Tab.SWEEP, Tab.RESOURCES, Tab.INCIDENTS
    )

    /**
     * Constructed disabled (false), so the system's default back behaviour applies until it is
     * enabled. While enabled, back goes to parentOf(currentTab) instead of leaving the activity.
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
}
