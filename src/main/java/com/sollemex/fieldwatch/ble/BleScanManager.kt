/*
 * Runs a Bluetooth LE scan and folds each advertisement into a per-address device table, tracking
 * RSSI range, sighting count, signal classification and an optional stable key. The table is
 * reported to the callback sorted strongest RSSI first. Scan results are batched: at most one
 * publish is pending, 750 ms out. Errors, auto-stop, clear and label changes report at once. start
 * arms a two-minute auto-stop, and stop cancels both the auto-stop and any pending publish. The
 * state is plain fields with no locking.
 */
package com.sollemex.fieldwatch.ble

import android.annotation.SuppressLint
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import kotlin.math.max
import kotlin.math.min

class BleScanManager(
    private val onDevicesChanged: (List<BleDevice>) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds at most 256 entries; eviction picks by lastSeenMillis, not insertion order.
     */
    private val devices = LinkedHashMap<String, BleDevice>()
    /**
     * While true, further results only update the table, so a burst of advertisements produces one
     * callback per window.
     */
    private var publishScheduled = false
    private var autoStop: Runnable? = null
    private val publish = Runnable {
        // Cleared before the callback runs so that results arriving afterwards can schedule the
        // next batch.
        publishScheduled = false
        onDevicesChanged(devices.values.sortedByDescending { it.rssi })
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Drops results delivered after stop or an error, which freezes the table.
            if (!isScanning) return
            // Reading the address can throw once permission is revoked; scanning is marked off and
            // the error is published without waiting for the batch delay.
            val address = try {
                result.device.address
            } catch (_: SecurityException) {
                lastError = "Bluetooth permission changed. Start a new scan after reviewing permission."
                isScanning = false
                handler.post(publish)
                return
            }

            val now = System.currentTimeMillis()
            val manufacturerHex = extractManufacturerHex(result)
            val (signalType, signalLabel) = classifySignal(result)
            val stableKeyHex = extractStableFindMyKey(result)
            val existing = devices[address]
            if (existing != null) {
                // The name is filled only once. Manufacturer data and the stable key keep the last
                // non-null value, so an advertisement lacking them does not erase earlier data.
                // The classification always takes the latest result.
                existing.apply {
                    rssi = result.rssi
                    // For example, readings of -70, -55 and -80 leave the range at min -80, max
                    // -55.
                    sessionMinRssi = min(sessionMinRssi, result.rssi)
                    sessionMaxRssi = max(sessionMaxRssi, result.rssi)
                    lastSeenMillis = now
                    seenCount += 1
                    if (name == null) name = result.scanRecord?.deviceName
                    if (manufacturerHex != null) manufacturerDataHex = manufacturerHex
                    this.signalType = signalType
                    this.signalLabel = signalLabel
                    if (stableKeyHex != null) this.stableKeyHex = stableKeyHex
                }
            } else {
                // Evict the least recently seen device once the tracking limit is reached.
                if (devices.size >= 256) {
                    // A linear pass finds the oldest entry; the new device is always inserted
                    // afterwards.
                    devices.entries.minByOrNull { it.value.lastSeenMillis }?.key?.let(devices::remove)
                }
                devices[address] = BleDevice(
                    address = address,
                    name = result.scanRecord?.deviceName,
                    rssi = result.rssi,
                    manufacturerDataHex = manufacturerHex,
                    signalType = signalType,
                    signalLabel = signalLabel,
                    firstSeenMillis = now,
                    lastSeenMillis = now,
                    stableKeyHex = stableKeyHex,
                )
            }
            publishSoon()
        }

        override fun onScanFailed(errorCode: Int) {
            lastError = "Bluetooth scan failed (code $errorCode). Wait briefly and try again."
            isScanning = false
            handler.post(publish)
        }
    }

    /**
     * For example, results at 0, 100 and 600 ms all fold into one publish at 750 ms.
     */
    private fun publishSoon() {
        if (!publishScheduled) {
            publishScheduled = true
            handler.postDelayed(publish, 750L)
        }
    }

    /**
     * Only the first manufacturer entry is rendered. For example, company 0x0001 with bytes 0A FF
     * becomes "0x0001:0AFF".
     */
    private fun extractManufacturerHex(result: ScanResult): String? {
        val data = result.scanRecord?.manufacturerSpecificData ?: return null
        if (data.size() == 0) return null
        val companyId = data.keyAt(0)
        val payload = data.valueAt(0) ?: return null
        val payloadHex = payload.joinToString("") { "%02X".format(it) }
        return "0x%04X:%s".format(companyId, payloadHex)
    }

    /**
     * Flattens the scan record into plain collections, skipping null payloads; a missing record
     * yields empty ones. The classifier decides the type and label.
     */
    private fun classifySignal(result: ScanResult): Pair<BleSignalType, String?> {
        val serviceUuids = result.scanRecord?.serviceUuids?.map { it.uuid.toString() }.orEmpty()
        val manufacturerData = result.scanRecord?.manufacturerSpecificData?.let { data ->
            (0 until data.size()).mapNotNull { index ->
                data.valueAt(index)?.let { data.keyAt(index) to it }
            }
        }.orEmpty()
        val serviceData = result.scanRecord?.serviceData
            ?.mapNotNull { (uuid, bytes) -> bytes?.let { uuid.uuid.toString() to it } }
            ?.toMap().orEmpty()
        return BleSignalClassifier.classify(
            manufacturerData = manufacturerData,
            serviceUuids = serviceUuids,
            serviceData = serviceData,
        )
    }

    /**
     * Returns null when there is no record, the record is empty, or that company's entry is
     * absent.
     */
    private fun extractStableFindMyKey(result: ScanResult): String? {
        val data = result.scanRecord?.manufacturerSpecificData ?: return null
        if (data.size() == 0) return null
        // 76 is Apple's Bluetooth company identifier.
        val payload = data.get(BleSignalClassifier.APPLE_COMPANY_ID) ?: return null
        return BleSignalClassifier.extractStableFindMyKeySegment(payload)
    }

    /**
     * Does nothing if already scanning. Null filters accept every advertisement. isScanning is set
     * before startScan so that immediate callbacks pass the guard. If startScan throws, the state
     * is reset, no auto-stop is armed, and the exception propagates.
     */
    @SuppressLint("MissingPermission")
    fun start(scanner: BluetoothLeScanner) {
        if (isScanning) return
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        lastError = null
        isScanning = true
        try {
            scanner.startScan(null, settings, scanCallback)
        } catch (exception: RuntimeException) {
            isScanning = false
            lastError = "Bluetooth scan unavailable."
            throw exception
        }
        // After 120 s, stops the scan and reports the final table directly, because stop removes
        // any pending publish. An earlier scan's auto-stop, left by a failure, is removed first.
        autoStop?.let(handler::removeCallbacks)
        autoStop = Runnable {
            stop(scanner)
            onDevicesChanged(devices.values.sortedByDescending { it.rssi })
        }.also {
            handler.postDelayed(it, 120_000L)
        }
    }

    /**
     * Keeps the device table. stopScan runs only if a scan was active and a scanner is given; a
     * repeated call just re-clears state.
     */
    @SuppressLint("MissingPermission")
    fun stop(scanner: BluetoothLeScanner?) {
        val wasScanning = isScanning
        isScanning = false
        autoStop?.let(handler::removeCallbacks)
        autoStop = null
        handler.removeCallbacks(publish)
        publishScheduled = false
        if (wasScanning) {
            try {
                scanner?.stopScan(scanCallback)
            } catch (_: RuntimeException) {
                // Failures while stopping the scan are ignored.
            }
        }
    }

    var isScanning: Boolean = false
        private set

    /**
     * Reset by start; set on permission loss, scan failure, or startScan throwing.
     */
    var lastError: String? = null
        private set

    /**
     * Does not stop scanning, so later results repopulate the table.
     */
    fun clear() {
        devices.clear()
        onDevicesChanged(emptyList())
    }

    /**
     * Unknown addresses are ignored. Any non-blank label flags the device, and a blank one unflags
     * it.
     */
    fun setLabel(address: String, label: String) {
        val existing = devices[address] ?: return
        existing.customLabel = label
        existing.flagged = label.isNotBlank()
        onDevicesChanged(devices.values.sortedByDescending { it.rssi })
    }
}
