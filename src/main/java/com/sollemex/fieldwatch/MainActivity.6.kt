/*
 * Main screen that lists incident notes, shows the access log and runs a Bluetooth LE scan with a
 * passive device list. Incident rendering reads latestIncidents, then filters and groups it again
 * on each call. The BLE path runs from the toggle button through permission and adapter checks to
 * BleScanManager. Device lists then flow through renderBleDevices into BleListRenderer, which
 * calls back into bleAlertTierFor and bleCrossSessionNote for each device. The view state, device
 * lists and matched-key map are shared fields. Both lateinit fields must be set before any render
 * or BLE method runs.
 */
package com.sollemex.fieldwatch

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.sollemex.fieldwatch.ble.BleAlertTier
import com.sollemex.fieldwatch.ble.BleAlertTiering
import com.sollemex.fieldwatch.ble.BleDevice
import com.sollemex.fieldwatch.ble.BleListRenderer
import com.sollemex.fieldwatch.ble.BleScanManager
import com.sollemex.fieldwatch.ble.BleSignalType
import com.sollemex.fieldwatch.data.AccessEvent
import com.sollemex.fieldwatch.data.AccessEventType
import com.sollemex.fieldwatch.data.Incident
import com.sollemex.fieldwatch.data.NoteKinds
import com.sollemex.fieldwatch.databinding.ActivityMainBinding
import com.sollemex.fieldwatch.databinding.DialogBleLiveViewBinding
import com.sollemex.fieldwatch.databinding.ItemAccessEventBinding
import com.sollemex.fieldwatch.databinding.ItemIncidentRowBinding
import com.sollemex.fieldwatch.field.SharePreview
import com.sollemex.fieldwatch.field.ShareText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : SecureActivity() {

    /**
     * Every render method and the lazy bleListRenderer read this, so accessing them before it is
     * assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityMainBinding

    // ---- Incident list state ----
    // Kept so re-filters (showAppDataNotes toggle, search) can re-draw.
    var latestIncidents: List<Incident> = emptyList()

    // ---- BLE scan & passive classification state ----
    private val bleListRenderer by lazy { BleListRenderer(binding.bleDeviceListContainer) }
    /**
     * The status text and toggle label read isScanning and lastError from here, so the manager's
     * state is the only record of whether a scan is running.
     */
    private lateinit var bleScanManager: BleScanManager
    /**
     * Maps a device's stableKeyHex to the session labels where that payload was seen. Having a key
     * raises the alert tier, and two or more labels produce the cross-session note.
     */
    private var matchedBleKeySegments: Map<String, List<String>> = emptyMap()
    /**
     * Set before the start attempt, so it is true even when start then throws.
     */
    private var bleScanRan = false
    /**
     * Status counts come from this list, not from the list passed to renderBleDevices.
     */
    private var latestBleDevices: List<BleDevice> = emptyList()
    /**
     * When false, NOISE devices are left out of the shown count and reported as hidden.
     */
    private var bleShowAllDevices = false
    /**
     * Non-null only while a live-view dialog is open; the dismiss listener clears both fields.
     */
    private var bleLiveViewAddress: String? = null
    private var bleLiveViewBinding: DialogBleLiveViewBinding? = null

    // ---- Common state ----
    private var selectedFilterHandle: String? = null
    /**
     * Defaults to false, which hides notes whose platform NoteKinds.isAppData accepts.
     */
    private var showAppDataNotes: Boolean = false
    /**
     * Null means the device has no Bluetooth; every BLE path checks this first.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null


    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires. One denied permission blocks the scan, and startBleScan
     * checks permissions again anyway.
     */
    private val blePermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results.values.all { it }) {
            startBleScan()
        } else {
            Toast.makeText(this, "Bluetooth permission denied.", Toast.LENGTH_LONG).show()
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
        val context: Context = this
        val inflater = LayoutInflater.from(context)
        if (filtered.isEmpty()) {
            val empty = TextView(context)
            empty.text = "No notes match these filters."
            empty.setTextColor(ContextCompat.getColor(context, R.color.onSurfaceDim))
            container.addView(empty)
            return
        }
        // Copied into a local so it smart-casts to non-null inside the branch.
        val handleFilter = selectedFilterHandle
        if (handleFilter != null) {
            // Only exact handle matches are kept, and the header count reflects those alone.
            val forHandle = filtered.filter { it.handle == handleFilter }.sortedBy { it.date }
            val header = TextView(context)
            header.text = "${forHandle.size} incident(s) logged for $handleFilter, in order."
            header.setTextColor(ContextCompat.getColor(context, R.color.onSurfaceDim))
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
            val header = TextView(context)
            header.text = "$handle  (${groups.getValue(handle).size})"
            header.setTextColor(ContextCompat.getColor(context, R.color.onSurface))
            header.setTypeface(header.typeface, Typeface.BOLD)
            header.setPadding(0, 16, 0, 6)
            container.addView(header)
            for (incident in groups.getValue(handle).sortedBy { it.date }) {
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
        val context: Context = this
        val inflater = LayoutInflater.from(context)
        // A fixed pattern with Locale.US keeps the timestamps independent of the device locale.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        if (events.isEmpty()) {
            val empty = TextView(context)
            empty.text = "No access events yet."
            empty.setTextColor(ContextCompat.getColor(context, R.color.onSurfaceDim))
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
                row.eventLabel.setTextColor(ContextCompat.getColor(context, R.color.errorRed))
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
            ::bleAlertTierFor,
            ::bleCrossSessionNote,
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
        val segments = device.stableKeyHex?.let { matchedBleKeySegments[it] } ?: return null
        if (segments.size < 2) return null
        return "Matching payload in sessions: ${segments.joinToString(", ")}. This does not establish movement or tracking."
    }

    /**
     * The address and binding are recorded before the dialog shows, so renderBleDevices can
     * refresh it. The binding is filled once straight away from the passed device.
     */
    private fun showBleLiveViewDialog(device: BleDevice) {
        val dialogContext = this
        val dialogBinding = DialogBleLiveViewBinding.inflate(LayoutInflater.from(dialogContext))
        bleLiveViewAddress = device.address
        bleLiveViewBinding = dialogBinding
        updateBleLiveViewBinding(device)
        dialogContext.let(::SecureDialogBuilder)
            .setView(dialogBinding.root)
            .setPositiveButton("Close", null)
            .setOnDismissListener {
                bleLiveViewAddress = null
                bleLiveViewBinding = null
            }
            .show()
    }

}
