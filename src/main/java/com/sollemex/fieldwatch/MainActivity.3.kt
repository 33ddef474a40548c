/*
 * Hosts a tabbed field tool and routes every button, list and text listener to its handler in
 * wireUpUi, which then opens Home or Sweep depending on the "open_tab" extra. Navigation goes
 * through showTab and the currentTab field: reselecting a bottom-nav item and the back callback
 * both send non-top-level tabs to parentOf(currentTab), and syncingNav makes both nav listeners do
 * nothing while it is true. Locking from the lock button or from five quick volume-down presses
 * goes through lockWithDraft. That method snapshots the incident form and any pending writes
 * before handing a block to VaultManager.lock, and the block waits for those writes before saving
 * a draft.
 */
package com.sollemex.fieldwatch

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.widget.doOnTextChanged
import com.sollemex.fieldwatch.ble.BleDevice
import com.sollemex.fieldwatch.ble.BleScanManager
import com.sollemex.fieldwatch.cadence.todayString
import com.sollemex.fieldwatch.databinding.ActivityMainBinding
import com.sollemex.fieldwatch.field.FieldHomeController
import com.sollemex.fieldwatch.net.NetworkScanManager
import com.sollemex.fieldwatch.sweep.SweepController
import com.sollemex.fieldwatch.vault.ClipboardBleach
import com.sollemex.fieldwatch.vault.VaultManager
import java.time.LocalDate
import kotlinx.coroutines.Job

class MainActivity : SecureActivity() {

    companion object

    private lateinit var binding: ActivityMainBinding
    private lateinit var bleScanManager: BleScanManager
    private var bleScanRan = false
    /**
     * Flipped by the filter button, which also swaps the button label and re-renders the cached
     * latestBleDevices without a new scan.
     */
    private var bleShowAllDevices = false
    /**
     * Read when locking and passed along with the draft fields to saveIncidentDraft.
     */
    private var editingIncidentId: Long? = null
    lateinit var home: FieldHomeController
    private lateinit var netScanManager: NetworkScanManager
    private var netScanRan = false
    /**
     * Joined on lock only while still active, so a finished save is skipped.
     */
    private var pendingIncidentSave: Job? = null
    /**
     * Null when spinner position 0 is selected, otherwise the String item at the chosen position.
     */
    private var selectedFilterHandle: String? = null
    lateinit var sweep: SweepController
    /**
     * While true, both bottom-nav listeners return without calling showTab.
     */
    private var syncingNav = false
    private var currentTab: Tab = Tab.HOME
    private var latestBleDevices: List<BleDevice> = emptyList()

    /**
     * Five VOLUME DOWN presses within five seconds lock immediately, keeping
     * any incident draft. Any other key passes through untouched, so normal
     * volume use is unaffected.
     */
    private val volumeDownPressTimestamps = mutableListOf<Long>()

    // Tabs reachable directly from the bottom navigation.
    private val topLevel = setOf(Tab.HOME, Tab.SWEEP, Tab.RESOURCES, Tab.INCIDENTS)
    /**
     * Reset to HOME whenever a tool is opened from the Tools dialog.
     */
    private var toolParent: Tab = Tab.HOME

    private enum class Tab {
        HOME, RESOURCES, CADENCE, INCIDENTS, ACCESS_LOG, BLE, NET, AUDIT, SAFE_START, SWEEP
    }

    /**
     * Constructed disabled, so system back handling applies until isEnabled becomes true; when
     * enabled it moves from currentTab to its parent.
     */
    private val backToParent = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() { showTab(parentOf(currentTab)) }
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
        VaultManager.lock(this) { _ ->
            pendingSave?.join()
            homeWrite?.join()
            sweepWrite?.join()
            // Platform and date alone never make a draft; at least description, handle or evidence
            // must be non-blank.
            if (hasDraft) {
                saveIncidentDraft(editingId, date, platform, handle, description, evidence)
            }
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
            volumeDownPressTimestamps.removeAll { now - it > 5_000 }
            when {
                volumeDownPressTimestamps.size >= 5 -> {
                    // Emptied so that a fresh sequence starts from zero after locking.
                    volumeDownPressTimestamps.clear()
                    panicLock()
                }
                // A lone press shows nothing; counts of 2 to 4 show progress.
                volumeDownPressTimestamps.size > 1 -> Toast.makeText(
                    this,
                    "Panic lock: ${volumeDownPressTimestamps.size}/5",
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
}
