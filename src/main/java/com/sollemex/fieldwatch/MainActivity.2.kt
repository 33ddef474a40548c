/*
 * Runs the main screen once the vault is open, and sends the user to LockActivity whenever no
 * database is available. The first successful start builds the home and sweep controllers and
 * wires the UI. The sweep controller gets callbacks that read the latest BLE and network scan
 * state, switch tabs and request permissions. Every start then restarts the data observers and
 * shake detection, refreshes BLE key-segment matches off the main thread and moves saved watch
 * records into Notes. Every stop halts scans and the sweep, then asks LockPolicy whether to lock
 * at once or arm a delayed auto-lock.
 */
package com.sollemex.fieldwatch

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.sollemex.fieldwatch.ble.BleDevice
import com.sollemex.fieldwatch.ble.BleScanManager
import com.sollemex.fieldwatch.ble.BleSignalType
import com.sollemex.fieldwatch.ble.RssiBand
import com.sollemex.fieldwatch.data.AppDatabase
import com.sollemex.fieldwatch.databinding.ActivityMainBinding
import com.sollemex.fieldwatch.field.FieldHomeController
import com.sollemex.fieldwatch.lock.AutoLock
import com.sollemex.fieldwatch.lock.LockPolicy
import com.sollemex.fieldwatch.lock.ShakeDetector
import com.sollemex.fieldwatch.net.NetDevice
import com.sollemex.fieldwatch.net.NetDeviceClassifier
import com.sollemex.fieldwatch.net.NetworkScanManager
import com.sollemex.fieldwatch.sweep.SweepController
import com.sollemex.fieldwatch.vault.VaultManager
import com.sollemex.fieldwatch.watch.JournalImporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : SecureActivity() {

    /**
     * noteInProgress reads the current tab, so typed incident text only keeps the app unlocked
     * while INCIDENTS is showing.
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
        SWEEP,
    }

    private lateinit var binding: ActivityMainBinding
    lateinit var db: AppDatabase
    private var observers: Job? = null
    private lateinit var shakeDetector: ShakeDetector
    private var currentTab: Tab = Tab.HOME
    private var pendingIncidentSave: Job? = null

    // BLE
    private lateinit var bleScanManager: BleScanManager
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var latestBleDevices: List<BleDevice> = emptyList()
    /**
     * Replaced as a whole when the background match in onStart finishes, and the BLE list is then
     * drawn again.
     */
    private var matchedBleKeySegments: Map<String, List<String>> = emptyMap()
    /**
     * Passed as Observed.ran beside the findings, so the sweep can tell a scan that found nothing
     * from a scan that never ran.
     */
    private var bleScanRan = false

    // Network
    private lateinit var netScanManager: NetworkScanManager
    private var latestNetDevices: List<NetDevice> = emptyList()
    private var netScanRan = false

    // Sweep
    lateinit var home: FieldHomeController
    lateinit var sweep: SweepController
    /**
     * onStart runs on every return to the foreground, and this guard builds the controllers and
     * wires the UI only once. home and sweep stay unset if onStart left early for LockActivity,
     * which is why onStop checks sweep.isInitialized.
     */
    private var wired = false
    /**
     * Set to SWEEP when the sweep opens the BLE or NET tool.
     */
    private var toolParent: Tab? = null // tab that the BLE/NET tools return to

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
    private var onSweepPermissions: ((Boolean) -> Unit)? = null

    override fun onStart() {
        super.onStart()
        AutoLock.resume()
        val database = VaultManager.getDatabase()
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
                sweepContainer = binding.sweepContainer,
                scope = lifecycleScope,
                db = db,
                observedBle = {
                    SweepController.Observed(
                        ran = bleScanRan,
                        findings = latestBleDevices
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
                observedNet = {
                    SweepController.Observed(
                        ran = netScanRan,
                        findings = latestNetDevices.mapNotNull { d ->
                            NetDeviceClassifier.cameraHint(d)?.let { "${d.ip}: $it" }
                        },
                    )
                },
                onOpenBle = { toolParent = Tab.SWEEP; showTab(Tab.BLE) },
                onOpenNet = { toolParent = Tab.SWEEP; showTab(Tab.NET) },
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
            val level = withContext(Dispatchers.IO) {
                matchBleKeySegments(this@MainActivity)
            }
            matchedBleKeySegments = level
            renderBleDevices(latestBleDevices) // refresh the BLE list
        }

        // Move saved watch records into Notes. Best-effort: a failure here
        // must not break the app's start.
        lifecycleScope.launch {
            // Any exception from the import is swallowed, so a failed import shows no message at
            // all.
            try {
                val r = JournalImporter.run(applicationContext, db)
                if (r.imported > 0) {
                    Toast.makeText(this@MainActivity, "Saved ${r.imported} watch record(s) to Notes.", Toast.LENGTH_LONG).show()
                }
                // Surface a record that can't be processed — never let it sit silently.
                if (r.unreadable.isNotEmpty() || r.failed.isNotEmpty()) {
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
        val wasNetScanning = netScanManager.isScanning()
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
}
