/*
 * Drives an incident-log screen with three parts: a form that checks the date and note before
 * writing an entry off the main thread, a quick-capture dialog for short notes, and a list
 * filtered by handle. The form save and the dialog save share pendingIncidentSave, so only one
 * write runs at a time, and each resets incidentSaveSucceeded before it starts. editIncident fills
 * the form and records the entry's id, and cancelIncidentEdit clears both; cancelIncidentEdit also
 * runs after every successful form save. populateFilterSpinner and renderIncidents both read
 * showAppDataNotes, so the toggle reruns both to keep the filter and the list in step.
 */
package com.sollemex.fieldwatch

import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.sollemex.fieldwatch.cadence.todayString
import com.sollemex.fieldwatch.data.Incident
import com.sollemex.fieldwatch.data.NoteKinds
import com.sollemex.fieldwatch.databinding.ActivityMainBinding
import com.sollemex.fieldwatch.databinding.DialogQuickCaptureBinding
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : SecureActivity() {

    companion object

    private lateinit var binding: ActivityMainBinding

    // --- Incident log state ---
    internal var latestIncidents: List<Incident> = emptyList()
    /**
     * Null means the all-handles entry at index 0 is selected.
     */
    private var selectedFilterHandle: String? = null
    /**
     * Null means the form creates a new entry; otherwise it holds the id of the entry being
     * updated.
     */
    private var editingIncidentId: Long? = null
    /**
     * The one write in flight, if any; its isActive flag is what blocks a second save from either
     * the form or the dialog.
     */
    private var pendingIncidentSave: Job? = null
    /**
     * Volatile makes a write from any thread visible to readers on other threads; both save paths
     * set it back to false before launching.
     */
    @Volatile
    internal var incidentSaveSucceeded = false
    private var showAppDataNotes = false
    private lateinit var allHandlesLabel: String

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
                    saveIncidentNote(editingId, dateStr, platform, handle, description, evidence, this@MainActivity)
                }
                // Reached only when the write returns without throwing, so a failed save keeps the
                // typed fields for a retry.
                cancelIncidentEdit()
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
                lifecycleScope.launch(Dispatchers.IO) { deleteIncidentEntry(this@MainActivity, incident) }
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

}
