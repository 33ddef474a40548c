/*
 * Runs the main screen's Bluetooth live view, its label and session-save dialogs, and the network
 * scan controls and device list. The live view is filled only while bleLiveViewBinding is set.
 * Labels go back to bleScanManager by address. Saving a session counts payloads off the main
 * thread, reloads matchedBleKeySegments and then redraws the Bluetooth list. The network side asks
 * for permissions that depend on the SDK level before starting netScanManager. renderNetDevices
 * rebuilds the whole list each time, computing one explanation per device that sets the summary,
 * the order and each row's colour.
 */
package com.sollemex.fieldwatch

import android.Manifest
import android.os.Build
import android.view.LayoutInflater
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.sollemex.fieldwatch.ble.BleDevice
import com.sollemex.fieldwatch.ble.BleExplainer
import com.sollemex.fieldwatch.ble.BleScanManager
import com.sollemex.fieldwatch.databinding.ActivityMainBinding
import com.sollemex.fieldwatch.databinding.DialogBleLabelBinding
import com.sollemex.fieldwatch.databinding.DialogBleLiveViewBinding
import com.sollemex.fieldwatch.databinding.DialogBleSaveSessionBinding
import com.sollemex.fieldwatch.databinding.DialogNetLabelBinding
import com.sollemex.fieldwatch.databinding.ItemNetDeviceBinding
import com.sollemex.fieldwatch.net.NetDevice
import com.sollemex.fieldwatch.net.NetExplainer
import com.sollemex.fieldwatch.net.NetVerdict
import com.sollemex.fieldwatch.net.NetworkScanManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// This file shows part 7 of 8 of the MainActivity class. It covers the Bluetooth live view,
// the label and session-save dialogs, and the network scan controls and device list.
// Members used here but declared in other parts of the class:
//   private fun renderBleDevices(devices: List<BleDevice>)
//   fun bleCrossSessionNote(device: BleDevice): String?
class MainActivity : SecureActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var bleScanManager: BleScanManager
    private lateinit var netScanManager: NetworkScanManager

    /**
     * Set to true only when the toggle starts a scan with permissions already granted.
     */
    private var netScanRan = false

    /**
     * saveBleSession copies this reference before launching, so the saved set is the one on screen
     * when Save was pressed.
     */
    private var latestBleDevices: List<BleDevice> = emptyList()
    /**
     * Replaced after every save with the result of loadMatchedBleKeySegments, read off the main
     * thread.
     */
    private var matchedBleKeySegments: Map<String, List<String>> = emptyMap()

    /**
     * The stop message reads its size, so the count shown is whatever the last update left here.
     */
    private var latestNetDevices: List<NetDevice> = emptyList()

    // Null when no live view dialog is showing.
    private var bleLiveViewBinding: DialogBleLiveViewBinding? = null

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
            // The count is computed on the IO dispatcher, and the result drives the message below.
            val count = withContext(Dispatchers.IO) { countSavedPayloads(this@MainActivity, label, snapshot) }
            // This runs only after the count finishes, so any payloads just saved can show up in
            // the reloaded matches.
            matchedBleKeySegments = withContext(Dispatchers.IO) { loadMatchedBleKeySegments(this@MainActivity) }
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

    private val netPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results.values.all { it }) netScanManager.start(this)
        updateNetScanButtonText()
    }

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
}
