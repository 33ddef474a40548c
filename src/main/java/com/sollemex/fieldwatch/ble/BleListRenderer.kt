/*
 * Keeps a LinearLayout in step with a changing list of Bluetooth devices. render filters and sorts
 * the devices and rewrites the summary line. It then drops rows whose address is no longer shown
 * and creates or updates one Row per address. Views are re-added only when the display order
 * differs from the last call. Each Row caches the values it last applied, so update touches a
 * widget only when a value changes. The summary and legend are added once at construction, and the
 * empty-state text is appended only when no row is shown.
 */
package com.sollemex.fieldwatch.ble

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.sollemex.fieldwatch.R
import com.sollemex.fieldwatch.databinding.ItemBleDeviceBinding

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Builds the Bluetooth device list: one view per stable device address,
 * created once and updated in place, so a row someone is holding (to flag)
 * is not torn out from under their finger on refresh. Stale devices drop
 * out, and views are re-added only when the shown order changes.
 */
class BleListRenderer(
    private val context: Context,
    private val container: LinearLayout,
    private val onRowTap: (address: String) -> Unit,
    private val onLabelTap: (address: String) -> Unit,
    private val onLegendTap: () -> Unit,
) {
    private val inflater = LayoutInflater.from(context)
    /**
     * A fixed US locale keeps the last-seen time in the same 24-hour digits on every device.
     */
    private val formatter = SimpleDateFormat("HH:mm:ss", Locale.US)
    private val summary = TextView(context).apply {
        textSize = 17f
        setPadding(0, 0, 0, dp(8))
    }
    private val legend = MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
        text = "What does this list mean?"
        setOnClickListener { onLegendTap() }
    }
    private val empty = TextView(context).apply {
        setTextColor(color(R.color.onSurfaceDim))
    }
    /**
     * Keyed by device address. The display order comes from shownOrder, not from the map's
     * insertion order.
     */
    private val rows = LinkedHashMap<String, Row>()
    /**
     * Address order from the last layout, compared by list equality so a refresh with the same
     * order leaves the child views untouched.
     */
    private var shownOrder: List<String> = emptyList()
    private var summaryText = ""

    init {
        container.addView(summary)
        container.addView(legend)
    }

    fun render(
        devices: List<BleDevice>,
        showAll: Boolean,
        tier: (BleDevice) -> BleAlertTier,
        crossSession: (BleDevice) -> String?,
    ) {
        // When showAll is false, NOISE devices are left out before sortDevices sets the display
        // order.
        val shown = BleExplainer.sortDevices(
            if (showAll) devices else devices.filter { it.signalType != BleSignalType.NOISE }
        )
        val alerts = devices.count { it.signalType == BleSignalType.ALERT }
        val unknown = devices.count { it.signalType == BleSignalType.UNKNOWN }
        val noise = devices.count { it.signalType == BleSignalType.NOISE }
        // Counts come from all devices, not only the shown ones. Noise goes to the third argument
        // when hidden and to the fourth when shown, so three noise devices with showAll false pass
        // 3 then 0.
        val summaryLine = BleExplainer.summary(alerts, unknown, if (showAll) 0 else noise, if (showAll) noise else 0)
        if (summaryLine != summaryText) {
            summaryText = summaryLine
            summary.text = summaryLine
        }
        summary.setTextColor(color(if (alerts > 0) R.color.warningAmber else R.color.onSurface))

        val shownAddresses = shown.map { it.address }.toSet()
        // filterNot copies the keys into a new list first, so removing entries from rows inside
        // forEach never changes the map during its own iteration.
        rows.keys.filterNot { it in shownAddresses }.forEach { address ->
            rows.remove(address)?.let { container.removeView(it.binding.root) }
        }
        shown.forEach { device ->
            val row = rows.getOrPut(device.address) { newRow(device.address) }
            update(row, device, tier(device), crossSession(device))
        }
        val order = shown.map { it.address }
        if (order != shownOrder) {
            // Every row is detached and re-added in the new order. The summary and legend stay
            // first because they were added in init and are never removed.
            rows.values.forEach { container.removeView(it.binding.root) }
            order.forEach { container.addView(rows.getValue(it).binding.root) }
            shownOrder = order
        }

        val emptyText = when {
            shown.isNotEmpty() -> null
            // An empty shown list with a non-empty device list means every device was filtered out
            // as NOISE, which gives the second message.
            devices.isEmpty() -> "No devices seen yet."
            else -> "Only recognized ordinary formats so far. Tap \"Show all formats\" to see them."
        }
        if (emptyText == null) {
            container.removeView(empty)
        } else {
            // Checking the parent keeps the same view from being added twice.
            if (empty.parent == null) container.addView(empty)
            if (empty.text.toString() != emptyText) empty.text = emptyText
        }
    }

    private fun newRow(address: String): Row {
        val binding = ItemBleDeviceBinding.inflate(inflater, container, false)
        binding.root.setOnClickListener { onRowTap(address) }
        binding.flagButton.setOnClickListener { onLabelTap(address) }
        return Row(binding)
    }

    private fun update(row: Row, device: BleDevice, tier: BleAlertTier, crossNote: String?) {
        val explanation = BleExplainer.explain(device.signalType, device.signalLabel, device.name)
        // For example, a label "Car keys" with headline "Tracker" gives the header "Car keys
        // (Tracker)".
        val nameWithLabel = if (device.customLabel.isNotBlank()) {
            "${device.customLabel} (${explanation.headline})"
        } else {
            explanation.headline
        }
        // A flag outranks the tier, so a flagged AMBER device gets the flag marker and the red
        // header color.
        val marker = when {
            device.flagged -> "🚩 "
            tier == BleAlertTier.RED -> "🔴 "
            tier == BleAlertTier.AMBER -> "🟡 "
            else -> ""
        }
        val header = marker + nameWithLabel
        if (header != row.header) {
            row.header = header
            row.binding.deviceHeader.text = header
        }
        val headerColor = color(when {
            device.flagged || tier == BleAlertTier.RED -> R.color.errorRed
            tier == BleAlertTier.AMBER -> R.color.warningAmber
            else -> R.color.onSurface
        })
        if (headerColor != row.headerColor) {
            row.headerColor = headerColor
            row.binding.deviceHeader.setTextColor(headerColor)
        }
        // listOfNotNull drops a null cross-session note and the two LOOK-only lines, so other
        // verdicts show just the signal and timing lines.
        val meta = listOfNotNull(
            "${BleExplainer.closeness(device.rssi)} (${device.rssi} dBm)",
            "${BleExplainer.around(device.firstSeenMillis, device.lastSeenMillis, device.seenCount)}, last ${formatter.format(Date(device.lastSeenMillis))}",
            crossNote,
            if (explanation.verdict == BleVerdict.LOOK) explanation.what else null,
            if (explanation.verdict == BleVerdict.LOOK) {
                "Tap for the live view to compare readings as you move."
            } else {
                null
            },
        ).joinToString("\n")
        if (meta != row.meta) {
            row.meta = meta
            row.binding.deviceMeta.text = meta
        }
        val button = if (device.flagged) "Edit label" else "Flag"
        if (button != row.button) {
            row.button = button
            row.binding.flagButton.text = button
        }
    }

    private fun color(id: Int) = ContextCompat.getColor(context, id)

    /**
     * Converts dp to pixels with the screen density, truncating any fraction.
     */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    /**
     * Holds the view for one address plus the last header, color, meta and button values written
     * to it; update compares against these to skip redundant widget writes.
     */
    private class Row(val binding: ItemBleDeviceBinding) {
        var header = ""
        var headerColor = 0
        var meta = ""
        var button = ""
    }
}
