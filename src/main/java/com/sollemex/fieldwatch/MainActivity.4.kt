/*
 * Drives a single screen that shows one panel per Tab and renders checklist and incident data
 * streamed from the database. All navigation goes through showTab, which does several things in
 * turn: it sets panel visibility and the title, selects the bottom nav item under the syncingNav
 * flag, and enables or disables back handling. It also stops any BLE or network scan when leaving
 * that scan's tab. observeData runs four collectors over the checklist and recent-incident flows,
 * and renderCadence builds the per-category lists from them. Marking an item done only writes to
 * the database, so the lists redraw when the observed flow emits again.
 */
package com.sollemex.fieldwatch

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.sollemex.fieldwatch.ble.BleScanManager
import com.sollemex.fieldwatch.cadence.isOverdue
import com.sollemex.fieldwatch.data.ChecklistCategory
import com.sollemex.fieldwatch.data.ChecklistItem
import com.sollemex.fieldwatch.data.Incident
import com.sollemex.fieldwatch.databinding.ActivityMainBinding
import com.sollemex.fieldwatch.databinding.ItemCadenceEntryBinding
import com.sollemex.fieldwatch.field.FieldHomeController
import com.sollemex.fieldwatch.net.NetDevice
import com.sollemex.fieldwatch.net.NetworkScanManager
import com.sollemex.fieldwatch.sweep.SweepController
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class MainActivity : SecureActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var bleScanManager: BleScanManager
    lateinit var home: FieldHomeController
    private lateinit var netScanManager: NetworkScanManager
    lateinit var sweep: SweepController

    /**
     * Each value maps to exactly one panel visibility line in showTab and one entry in titleFor,
     * so adding a tab means touching both.
     */
    private enum class Tab { HOME, RESOURCES, CADENCE, INCIDENTS, ACCESS_LOG, BLE, NET, AUDIT, SAFE_START, SWEEP }

    // Top-level destinations of the bottom nav. Everything else is a "tool"
    // screen that back returns to [toolParent].
    private val topLevel = setOf(Tab.HOME, Tab.RESOURCES, Tab.SWEEP, Tab.INCIDENTS)
    /**
     * Back target for non-top-level screens; showTab resets it to HOME whenever a top-level tab is
     * shown.
     */
    private var toolParent: Tab = Tab.HOME

    /**
     * For example, back from RESOURCES goes to HOME, while back from BLE goes to whatever
     * toolParent holds at that moment.
     */
    private fun parentOf(tab: Tab): Tab = if (tab in topLevel) Tab.HOME else toolParent

    private var currentTab: Tab = Tab.HOME
    /**
     * True only while showTab assigns selectedItemId.
     */
    private var syncingNav: Boolean = false // guard against listener loop

    /**
     * Kept so the stop message in showTab can report how many devices were found.
     */
    private var latestNetDevices: List<NetDevice> = emptyList()

    // Enabled on every screen except home; back goes to the screen's parent.
    private val backToParent = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            showTab(parentOf(currentTab))
        }
    }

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
        if (tab != Tab.BLE && bleScanManager.isScanning()) {
            stopBleScanSafely()
            updateBleStatusText()
        }
        if (tab != Tab.NET && netScanManager.isScanning()) {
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
        // collectLatest cancels an unfinished render when newer items or incidents arrive.
        launch {
            combine(
                database.checklistDao().observe(),
                database.incidentDao().observeRecent(1)
            ) { items, incidents -> items to incidents }
                .collectLatest { (items, incidents) -> renderCadence(items, incidents) }
        }
        launch {
            combine(
                database.checklistDao().observe(),
                database.incidentDao().observeRecent(1)
            ) { items, incidents -> items to incidents }
                .collectLatest { (items, incidents) ->
                    val mostRecentDate = incidents.maxByOrNull { it.date }?.date
                    binding.totalItemsCount.text = getString(R.string.checklist_total_items, items.size)
                    binding.overdueItemsCount.text = getString(
                        R.string.checklist_overdue_items,
                        items.count { isOverdue(it, mostRecentDate) }
                    )
                }
        }
        launch {
            database.incidentDao().observeRecent(1).collectLatest { incidents ->
                binding.incidentsList.removeAllViews()
                if (incidents.isEmpty()) {
                    binding.incidentsList.addView(makeInfoLabel(getString(R.string.incidents_empty)))
                } else {
                    incidents.forEach { incident ->
                        val tv = TextView(this@MainActivity).apply {
                            // Severity is uppercased with Locale.US so the result does not change
                            // with the device locale.
                            text = "${incident.date}  [${incident.severity.uppercase(Locale.US)}]\n${incident.title}"
                            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.onSurface))
                            textSize = 13f
                            setPadding(0, 0, 0, 14)
                        }
                        binding.incidentsList.addView(tv)
                    }
                }
            }
        }
        // Lists items that were never done or are overdue, sorted by label and capped at eight,
        // rebuilt from scratch on each emission.
        launch {
            combine(
                database.checklistDao().observe(),
                database.incidentDao().observeRecent(1)
            ) { items, incidents -> items to incidents }
                .collectLatest { (items, incidents) ->
                    val mostRecentDate = incidents.maxByOrNull { it.date }?.date
                    binding.recommendedItemsList.removeAllViews()
                    items
                        .filter { it.lastDone == null || isOverdue(it, mostRecentDate) }
                        .sortedBy { it.label }
                        .take(8)
                        .forEach { item ->
                            val tv = TextView(this@MainActivity).apply {
                                text = "• ${item.label}"
                                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.onSurfaceMuted))
                                textSize = 12f
                            }
                            binding.recommendedItemsList.addView(tv)
                        }
                }
        }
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
        // 3. Label ascending
        val filtered = allItems.filter { it.category == category.name }
        // Descending on the Boolean puts true first: an overdue "Zeta" is listed before a current
        // "Alpha", and ties fall back to label order.
        val items = filtered.sortedWith(
            compareByDescending<ChecklistItem> { isOverdue(it, mostRecentIncidentDate) }
                .thenBy { it.label }
        )

        val inflater = LayoutInflater.from(this)
        items.forEach { item ->
            val itemBinding = ItemCadenceEntryBinding.inflate(inflater, container, false)
            // Computed again per item to choose the prefix, text colour and background, and it
            // matches the value used for sorting.
            val overdue = isOverdue(item, mostRecentIncidentDate)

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

            // The listener captures the item as rendered, and copy keeps every field except
            // lastDone.
            itemBinding.markDoneButton.setOnClickListener {
                // The update runs on the IO dispatcher and nothing here redraws the list; the new
                // state appears only when checklistDao().observe() emits.
                lifecycleScope.launch(Dispatchers.IO) {
                    database.checklistDao().update(item.copy(lastDone = isoDateToday()))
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

}
