/*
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
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import android.widget.TextView
import com.sollemex.fieldwatch.audit.AuditResult
import com.sollemex.fieldwatch.audit.AuditStatus
import com.sollemex.fieldwatch.audit.PerimeterAuditor
import com.sollemex.fieldwatch.data.SafeStartEntry
import com.sollemex.fieldwatch.databinding.ActivityMainBinding
import com.sollemex.fieldwatch.databinding.DialogSafeStartLabelBinding
import com.sollemex.fieldwatch.databinding.ItemSafeStartEntryBinding
import com.sollemex.fieldwatch.safestart.SafeStartCalculator
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : SecureActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Departure as minutes since midnight, e.g. 18:30 is 1110; null until a time is picked, and
     * while null both calculating and saving stop early.
     */
    private var safeStartDepartureMinutes: Int? = null
    /**
     * Latest start from the most recent successful calculation, in minutes of the day.
     */
    private var safeStartLastResultMinutes: Int? = null

    // The audit runs whatever the answer; checks that need the permission report UNKNOWN.
    private val auditPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { runAudit() }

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

    private fun renderSafeStartEntries(entries: List<SafeStartEntry>) {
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
                        lifecycleScope.launch { deleteSafeStartEntry(entry) }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            binding.safeStartEntryListContainer.addView(entryBinding.root)
        }
    }

    companion object

    /**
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
        SWEEP,
    }
}
