/*
 * Builds and runs the sweep screen inside the given root layout. It gathers a phone integrity
 * check, the Bluetooth and network results from the two lambdas, a live magnetometer reading, a
 * ticked checklist and the SweepExtras results, and folds them into one verdict. The section views
 * are built once in init, and applyScenario only reorders, relabels and hides them, so findings,
 * ticks and the magnetic peak survive a change of scenario. Every user change sets dirty;
 * keepDraft and saveDraft autosave a draft row, while save writes the final row, and both hold
 * draftLock around draftRowId. stop() is the only place the sensor listener is unregistered, and
 * refresh() re-reads both scan lambdas, so it must run again before new scan results show.
 */
package com.sollemex.fieldwatch.sweep

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleCoroutineScope
import com.google.android.material.button.MaterialButton
import com.sollemex.fieldwatch.R
import com.sollemex.fieldwatch.SecureDialogBuilder
import com.sollemex.fieldwatch.data.AppDatabase
import com.sollemex.fieldwatch.ui.Ui
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The body of the sweep screen: the steps of the chosen scenario, the phone check, the scan
 * results, the magnetometer, the checklist, the verdict they add up to, and saving the report.
 */
class SweepController(
    private val activity: AppCompatActivity,
    private val root: LinearLayout,
    private val scope: LifecycleCoroutineScope,
    val db: AppDatabase,
    private val bluetooth: () -> Observed,
    private val network: () -> Observed,
    private val openBluetooth: () -> Unit,
    private val openNetwork: () -> Unit,
    requestPermissions: (Array<String>, (Boolean) -> Unit) -> Unit,
) : SensorEventListener {

    /**
     * ran is false until that scan has been done; describe and verdict treat lines as the matches
     * it reported, so ran with empty lines means the scan found nothing rather than that it was
     * skipped.
     */
    data class Observed(val ran: Boolean, val lines: List<String>)

    /**
     * Runs whenever an extra check changes its data: the report is marked unsaved and only the
     * verdict is redrawn, not the scan status lines.
     */
    private val extras = SweepExtras(activity, scope, db, requestPermissions) {
        dirty = true
        refreshVerdict()
    }

    private val sensors = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null when the device has no magnetic field sensor; init then disables the meter button and
     * toggleMeter returns at once.
     */
    private val magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    /**
     * Null until the phone check has run, which verdict reports as the phone section not run; an
     * empty list means the check ran and produced nothing.
     */
    private var findings: List<Finding>? = null
    private var checklist: SweepChecklist? = null
    /**
     * Indexes into the current checklist's items that are ticked; cleared when a different
     * checklist is chosen, kept when the same one is picked again.
     */
    private val checked = mutableSetOf<Int>()
    /**
     * Highest peakDelta across all meter runs; null until the meter is first started, and never
     * reset by toggleMeter, so the report keeps the maximum over every run.
     */
    private var magneticPeak: Double? = null
    /**
     * A new baseline is made on each start, so every run calibrates afresh; onSensorChanged
     * ignores events while this is null.
     */
    private var meter: MagneticBaseline? = null
    /**
     * True only while registerListener has succeeded and stop has not yet unregistered;
     * toggleMeter uses it to choose between starting and stopping.
     */
    private var metering = false

    /** True once anything has been entered that has not yet been written to the database. */
    @Volatile
    internal var dirty: Boolean = false

    /** The autosaved row for this report, or null while there is none. */
    internal var draftRowId: Long? = null
    /**
     * The final save's coroutine; pendingWrite reports it while it is active, so a second tap
     * cannot start another save.
     */
    private var lastWrite: Job? = null
    /**
     * Shared by saveDraft and save, so an autosave and the final save never write at the same time
     * and both see the same draftRowId.
     */
    internal val draftLock = Mutex()

    // --- views that persist across scenarios ---
    private val verdictBox = column()
    /**
     * Filled by refreshVerdict with the verdict's limits and shown inside the folded limits box of
     * the intro card.
     */
    private val limitsBox = column()
    /**
     * Rebuilt by renderFindings after each successful phone check.
     */
    private val findingsBox = column()
    /**
     * Rebuilt by renderChecklist; left empty while no checklist is chosen.
     */
    private val checklistBox = column()
    private val bluetoothStatus = body("")
    private val networkStatus = body("")
    private val meterReading = body("")
    /**
     * The intro card has its own primary button that starts the same check; only this button is
     * disabled and relabelled while a check runs.
     */
    private val checkButton = button(activity.getString(R.string.sweep_check_phone)) { runDeviceCheck() }
    private val meterButton = button(activity.getString(R.string.sweep_magnetic_start)) { toggleMeter() }
    private val checklistButton =
        button(activity.getString(R.string.sweep_choose_checklist)) { chooseChecklist() }
    private val place = EditText(activity).apply {
        hint = activity.getString(R.string.sweep_place_hint)
        isSingleLine = true
        // With saving disabled, the framework keeps no instance state for this field, so its text
        // lives only in the view while the screen exists.
        isSaveEnabled = false
    }
    private val notes = EditText(activity).apply {
        hint = activity.getString(R.string.sweep_notes_hint)
        isSaveEnabled = false
        minLines = 2
        // Multi-line input with sentence capitalisation; minLines gives room for a short note from
        // the start.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }

    // --- scenario-dependent parts ---
    //
    // One container per section, appended in step order when a scenario is applied.
    private val sectionBoxes = Section.values().associateWith { column() }
    /**
     * Each section's heading, hint, box and card button are created once per Section value and
     * reused for every scenario; applyScenario only changes their text and visibility.
     */
    private val stepHeadings = Section.values().associateWith { heading("") }
    private val stepHints = Section.values().associateWith { body("") }
    // The card each section's button opens in the current scenario; the button names that card.
    private val cardTitles = HashMap<Section, String>()
    /**
     * The click handler looks up cardTitles when tapped, not when built. One button therefore
     * serves every scenario, and it does nothing if the current scenario gives that section no
     * card.
     */
    private val cardButtons = Section.values().associateWith { section ->
        button("") { cardTitles[section]?.let { extras.showProtocol(it) } }
    }
    /**
     * Holds only the section boxes of the current scenario; sections the scenario does not list
     * stay detached.
     */
    private val sectionsBox = column()
    private val scenarioNote = body("")
    /**
     * Read by verdict to decide which sections count toward the result.
     */
    private var scenario: Scenario = Scenarios.DEFAULT

    /**
     * The expandable details box of each section, which holds the step's hint and the section's
     * intro, and the sections that have an intro in it. [block] records both.
     */
    private val stepDetails = HashMap<Section, View>()
    private val introSections = HashSet<Section>()

    private val saveButton =
        Ui.primaryButton(activity, activity.getString(R.string.sweep_save_button)) { save() }

    /**
     * Order matters here. Every block call must run before applyScenario, because applyScenario
     * reads the stepDetails and introSections that block fills. refresh comes last so the status
     * lines and verdict show the starting state.
     */
    init {
        root.addView(introCard())
        root.addView(button(activity.getString(R.string.sweep_choose_scenario)) { chooseScenario() })
        root.addView(scenarioNote)
        root.addView(
            Ui.expandable(
                activity,
                activity.getString(R.string.sweep_about_label),
                body(activity.getString(R.string.sweep_intro)),
            ),
        )
        root.addView(sectionsBox)

        // intros is looked up by the same view that is added; a missing entry gives a null intro,
        // leaving the section with only its hint.
        block(Section.NOW, extras.intros[extras.now], extras.now)
        block(Section.AWAY, extras.intros[extras.away], extras.away)
        block(
            Section.PHONE,
            activity.getString(R.string.sweep_phone_intro),
            checkButton,
            findingsBox,
            extras.phone,
        )
        block(
            Section.TRACKERS, null,
            bluetoothStatus,
            button(activity.getString(R.string.sweep_open_bluetooth)) { openBluetooth() },
        )
        block(
            Section.NETWORK, null,
            networkStatus,
            button(activity.getString(R.string.sweep_open_network)) { openNetwork() },
            extras.network,
        )
        block(
            Section.MAGNET, activity.getString(R.string.sweep_magnetic_intro),
            meterButton, meterReading,
        )
        // Without a sensor, the meter stays disabled for the life of the screen.
        if (magnetometer == null) {
            meterButton.isEnabled = false
            meterReading.text = activity.getString(R.string.sweep_magnetic_unavailable)
        }
        block(Section.LENS, extras.intros[extras.lens], extras.lens)
        block(Section.SOUND, extras.intros[extras.sound], extras.sound)
        block(
            Section.CHECKLIST, activity.getString(R.string.sweep_manual_intro),
            checklistButton, checklistBox,
        )
        block(Section.TOOLS, null, extras.tools)

        // The place, notes and save controls sit below the sections and are never reordered by a
        // scenario.
        root.addView(Ui.sectionLabel(activity, activity.getString(R.string.sweep_save_section)))
        root.addView(place)
        root.addView(notes)
        root.addView(saveButton)
        root.addView(body(activity.getString(R.string.sweep_save_intro)))

        // Edits to place or notes mark the report unsaved, so the next keepDraft writes it.
        place.addTextChangedListener(simpleWatcher { dirty = true })
        notes.addTextChangedListener(simpleWatcher { dirty = true })

        applyScenario(Scenarios.DEFAULT)
        refresh()
    }

    /**
     * Builds one section: its heading, an expandable details box with the hint and intro, the
     * button for its card, and the views that section uses.
     */
    private fun block(section: Section, intro: String?, vararg content: View) {
        // Views are added to the section's box only here; applyScenario later attaches or detaches
        // that box as a whole.
        val box = sectionBoxes.getValue(section)
        // listOfNotNull drops the intro when there is none, so the details box may hold just the
        // hint.
        val details = listOfNotNull(
            stepHints.getValue(section),
            intro?.let { body(it) },
        )
        // Sections with an intro keep their details box even when the step has no hint.
        if (intro != null) introSections.add(section)
        val detailsBox = Ui.expandable(
            activity,
            activity.getString(R.string.sweep_details_label),
            *details.toTypedArray(),
        )
        stepDetails[section] = detailsBox
        box.addView(stepHeadings.getValue(section))
        box.addView(detailsBox)
        box.addView(cardButtons.getValue(section))
        content.forEach { box.addView(it) }
        // Appended in call order; applyScenario decides which of these are attached at all.
    }

    /**
     * Exhaustive over Section, so a new Section value needs a title here before the code compiles.
     */
    private fun titleOf(section: Section): Int = when (section) {
        Section.NOW -> R.string.sweep_watch_title
        Section.AWAY -> R.string.sweep_away_title
        Section.PHONE -> R.string.sweep_phone_title
        Section.TRACKERS -> R.string.sweep_trackers_title
        Section.NETWORK -> R.string.sweep_network_title
        Section.MAGNET -> R.string.sweep_magnetic_title
        Section.LENS -> R.string.sweep_lens_title
        Section.SOUND -> R.string.sweep_sound_title
        Section.CHECKLIST -> R.string.sweep_manual_title
        Section.TOOLS -> R.string.sweep_before_after
    }

    // --- scenario handling ---

    private fun chooseScenario() {
        // Dialog items follow the order of Scenarios.ALL, so the tapped index maps straight back
        // to the scenario.
        val all = Scenarios.ALL
        SecureDialogBuilder(activity)
            .setTitle(activity.getString(R.string.sweep_choose_scenario))
            .setItems(all.map { it.title }.toTypedArray()) { _, index ->
                // Stop the meter and anything the extras are running before switching.
                stop()
                applyScenario(all[index])
                // Recomputes the verdict, because the new scenario changes which sections are in
                // scope.
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Rebuilds the steps and reorders the sections. Existing views are removed and reattached in
     * the scenario's step order.
     */
    private fun applyScenario(next: Scenario) {
        scenario = next
        // Detaching every box first makes a section left out of the new scenario disappear, while
        // its views and gathered data remain for later scenarios.
        sectionsBox.removeAllViews()
        cardTitles.clear()
        // Example: the second of four steps, for the magnetic section, gets its heading formatted
        // with 2, 4 and the magnetic title.
        next.steps.forEachIndexed { index, step ->
                stepHeadings.getValue(step.section).text = activity.getString(
                    R.string.sweep_step_heading,
                    index + 1,
                    next.steps.size,
                    activity.getString(titleOf(step.section)),
                )
                val hint = stepHints.getValue(step.section)
                hint.text = step.hint
                hint.visibility = if (step.hint.isBlank()) View.GONE else View.VISIBLE
                // With no hint and no intro the details box would be empty, so it is hidden.
                stepDetails[step.section]?.visibility =
                    if (step.hint.isBlank() && step.section !in introSections) View.GONE
                    else View.VISIBLE
                // cardTitles was cleared above, so only sections given a card in this scenario can
                // open one.
                step.card?.let { cardTitles[step.section] = it }
                cardButtons.getValue(step.section).apply {
                    visibility = if (step.card == null) View.GONE else View.VISIBLE
                    text = step.card?.let { activity.getString(R.string.sweep_read_card, it) } ?: ""
                }
                // A step that names a checklist selects it.
                step.checklist?.let { name ->
                    SweepChecklists.ALL.firstOrNull { it.name == name }?.let {
                        // Naming the current checklist again keeps its ticks, and a different one
                        // clears them; a name not found in SweepChecklists.ALL leaves the current
                        // checklist unchanged.
                        if (checklist != it) { checklist = it; checked.clear() }
                        renderChecklist()
                    }
                }
                // Boxes are appended in step order, which is the order the user sees.
                sectionBoxes.getValue(step.section).also { sectionsBox.addView(it) }
            }
        scenarioNote.text = activity.getString(
            R.string.sweep_scenario_current, next.title, next.summary,
        )
    }

    /** Shows whatever has been gathered so far and then re-renders the verdict. */
    fun refresh() {
        // Both lambdas are called afresh on every refresh, so results gathered elsewhere appear
        // the next time this runs.
        bluetoothStatus.text = bluetooth().let { observed ->
            describe(
                observed,
                activity.getString(R.string.sweep_bluetooth_not_run),
                activity.getString(R.string.sweep_bluetooth_no_matches),
                activity.getString(R.string.sweep_bluetooth_matches),
            )
        }
        networkStatus.text = network().let { observed ->
            describe(
                observed,
                activity.getString(R.string.sweep_network_not_run),
                activity.getString(R.string.sweep_network_no_matches),
                activity.getString(R.string.sweep_network_matches),
            )
        }
        extras.refresh()
        // Runs after the extras refresh, so their latest results count in the verdict.
        refreshVerdict()
    }

    /**
     * Summarises the phone check, both scans and the extras, limited to the checks the current
     * scenario covers.
     */
    private fun verdict(): SweepVerdict.Verdict {
        // Copied to a local so the null check and both counts below read the same value.
        val deviceFindings = findings
        val bluetooth = bluetooth()
        val network = network()
        // The three built-in sections always enter the list; whether each counts is left to the
        // inScope predicate passed to summarize.
        val results = listOf(
            SweepVerdict.SectionResult(
                name = "This phone",
                ran = deviceFindings != null,
                needsLook = (deviceFindings ?: emptyList())
                    .filter { it.level == FindingLevel.REVIEW }.map { it.title },
                couldNotCheck = (deviceFindings ?: emptyList()).count { it.level == FindingLevel.UNKNOWN },
            ),
            SweepVerdict.SectionResult(
                name = "Trackers nearby",
                ran = bluetooth.ran,
                needsLook = bluetooth.lines,
                coverage = "Trackers: only recognized tracker formats are heard, and tags that " +
                    "change their identifier can be missed.",
            ),
            SweepVerdict.SectionResult(
                name = "This network",
                ran = network.ran,
                needsLook = network.lines,
                coverage = "Network: devices on another network, isolated by the router, on " +
                    "mobile data or recording to a card do not appear.",
            ),
        )
        // Example: with the phone check run and two REVIEW findings, the phone section reports ran
        // as true with those two titles flagged; summarize then leaves out any section the
        // scenario does not cover.
        val all = results + extras.results()
        return SweepVerdict.summarize(all) { Scenarios.inScope(scenario, it) }
    }

    /**
     * Both the verdict and limits boxes are rebuilt from scratch on every call, so repeated calls
     * leave no old views behind.
     */
    private fun refreshVerdict() {
        verdictBox.removeAllViews()
        val verdict = verdict()
        // Any item turns the headline amber; with none, it uses the normal text colour.
        val flagged = verdict.items.isNotEmpty()

        val headline = body(verdict.status)
        headline.setTypeface(headline.typeface, Typeface.BOLD)
        headline.textSize = 20f
        headline.setPadding(0, 0, 0, dp(2))
        headline.setTextColor(
            ContextCompat.getColor(activity, if (flagged) R.color.warningAmber else R.color.onSurface),
        )
        verdictBox.addView(headline)

        // The finding count is shown only once a check has run, ahead of the progress line.
        val count = if (verdict.items.size == 1) "1 finding" else "${verdict.items.size} findings"
        // Example: three items with a check run give "3 findings · " followed by the progress
        // text; with no check run, only the progress text shows.
        verdictBox.addView(body(
            (if (verdict.checksRun > 0) "$count · " else "") + verdict.progress,
        ).apply {
            setTextColor(ContextCompat.getColor(activity, R.color.onSurfaceDim))
        })

        verdict.items.forEach { verdictBox.addView(body("• $it")) }

        // Gaps in what has been checked, shown dimmer below the findings.
        verdict.gaps.forEach { gap ->
            verdictBox.addView(body(gap).apply {
                textSize = 16f
                setTextColor(ContextCompat.getColor(activity, R.color.onSurfaceDim))
            })
        }

        limitsBox.removeAllViews()
        // When the verdict lists no limits, one placeholder line fills the box instead.
        verdict.limits.ifEmpty { listOf(activity.getString(R.string.sweep_limits_none_yet)) }
            .forEach { limitsBox.addView(body(it)) }
    }

    /**
     * Picks one of three texts: not run, ran with no matches, or a summary with the match count
     * and each line as a bullet. For example, two matches give the count 2 and two bullet lines.
     */
    private fun describe(observed: Observed, notRun: String, clear: String, flagged: String): String =
        when {
            !observed.ran -> notRun
            observed.lines.isEmpty() -> clear
            else -> activity.getString(
                R.string.sweep_scan_summary,
                observed.lines.size,
                flagged,
                observed.lines.joinToString("\n") { "• $it" },
            )
        }

    // --- device and evidence-collection checks ---

    private fun runDeviceCheck() {
        // Disabling first stops a second tap from starting another check while this one runs.
        checkButton.isEnabled = false
        checkButton.text = activity.getString(R.string.sweep_checking_phone)
        // The lifecycle scope cancels this coroutine when the screen's lifecycle is destroyed.
        scope.launch {
            try {
                val snapshot = DeviceSnapshotCollector.collect(activity)
                val result = IntegrityRules.evaluate(snapshot)
                // Stored before rendering, so the verdict computed in refreshVerdict sees the new
                // findings.
                findings = result
                dirty = true
                renderFindings(result)
                refreshVerdict()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure, findings keep their previous value, so an earlier result stays in
                // the verdict.
                toast(activity.getString(R.string.sweep_check_failed, error.message ?: ""))
            } finally {
                // Runs on success and failure alike, so the button always comes back, labelled for
                // a re-check.
                checkButton.isEnabled = true
                checkButton.text = activity.getString(R.string.sweep_recheck_phone)
            }
        }
    }

    /**
     * Example: five findings with one REVIEW and two UNKNOWN give a summary of 1, 2 and 2; the
     * last figure counts everything else, including OK results.
     */
    private fun renderFindings(result: List<Finding>) {
        findingsBox.removeAllViews()
        val review = result.count { it.level == FindingLevel.REVIEW }
        val unknown = result.count { it.level == FindingLevel.UNKNOWN }
        val summary = body(activity.getString(
            R.string.sweep_findings_summary,
            review, unknown, result.size - review - unknown,
        )).apply { setTypeface(typeface, Typeface.BOLD) }
        findingsBox.addView(summary)

        // Expected (OK) results are listed together at the end instead of one by one.
        result.filterNot { it.level == FindingLevel.OK }.forEach { finding ->
            val (label, color) = when (finding.level) {
                // Any level other than REVIEW, UNKNOWN and OK that reaches this point gets the
                // neutral note label and colour.
                FindingLevel.REVIEW -> R.string.sweep_finding_review to R.color.warningAmber
                FindingLevel.UNKNOWN -> R.string.sweep_finding_unknown to R.color.onSurfaceDim
                else -> R.string.sweep_finding_note to R.color.onSurface
            }
            findingsBox.addView(body(activity.getString(label, finding.title)).apply {
                setTextColor(ContextCompat.getColor(activity, color))
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, dp(12), 0, 0)
            })
            // A blank action becomes null, so no empty action line is formatted.
            val action = finding.action.ifBlank { null }
                ?.let { activity.getString(R.string.sweep_finding_action, it) }
            // Detail and action share one selectable text view; when both are blank, no view is
            // added.
            listOfNotNull(finding.detail, action).filter { it.isNotBlank() }
                .joinToString("\n")
                .takeIf { it.isNotBlank() }
                ?.let {
                    findingsBox.addView(body(it).apply {
                        setTextIsSelectable(true)
                        setPadding(0, dp(2), 0, dp(4))
                    })
                }
            // A button to the settings screen that deals with this finding, where one is known.
            FindingActions.actionFor(finding.id)?.let { setting ->
                findingsBox.addView(
                    button(activity.getString(R.string.sweep_open_setting)) { openSetting(setting) },
                )
            }
        }
        val quiet = result.filter { it.level == FindingLevel.OK }
        if (quiet.isNotEmpty()) {
            findingsBox.addView(body(
                activity.getString(
                    R.string.sweep_findings_expected,
                    quiet.joinToString("\n") { "• ${it.title}" },
                ),
            ).apply {
                setTextColor(ContextCompat.getColor(activity, R.color.goodGreen))
                setPadding(0, dp(12), 0, dp(4))
            })
        }
    }

    /**
     * The toast appears before the activity starts, whether or not the intent then succeeds.
     */
    private fun openSetting(action: String) {
        toast(activity.getString(R.string.sweep_open_setting_note))
        try {
            // The intent carries only an action, so the system resolves it by action alone; an
            // action with no handler throws and falls through to the catch.
            activity.startActivity(Intent(action))
        } catch (_: Exception) {
            // Fall back to the main settings screen when this one cannot be opened.
            try {
                activity.startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (_: Exception) {
                toast(activity.getString(R.string.sweep_open_setting_failed))
            }
        }
    }

    // --- live magnetometer reading ---

    private fun toggleMeter() {
        if (metering) {
            stop()
            return
        }
        // Without a sensor, nothing changes; init has already disabled the button in that case.
        val sensor = magnetometer ?: return
        meter = MagneticBaseline()
        magneticPeak = magneticPeak ?: 0.0
        // Starting the meter counts as a change even before any reading arrives.
        dirty = true
        // registerListener returns false when the listener cannot be registered; metering then
        // stays false, and the button keeps its start label with a failure message below.
        metering = sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        meterButton.text = if (metering) {
            activity.getString(R.string.sweep_magnetic_stop)
        } else {
            activity.getString(R.string.sweep_magnetic_start)
        }
        if (!metering) meterReading.text = activity.getString(R.string.sweep_magnetic_failed)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Returns early while no meter has been created.
        val meter = meter ?: return
        val reading = meter.add(event.values[0], event.values[1], event.values[2])
        // Example: a stored peak of 4.0 and a reading with peakDelta 6.5 leave 6.5; a later
        // reading of 3.0 keeps it at 6.5.
        magneticPeak = max(magneticPeak ?: 0.0, reading.peakDelta)
        meterReading.text = when (reading.band) {
            MagneticBaseline.Band.CALIBRATING -> activity.getString(R.string.sweep_magnetic_calibrating)
            MagneticBaseline.Band.NEAR_BASELINE ->
                activity.getString(R.string.sweep_magnetic_baseline, reading.microTesla, reading.peakDelta)
            MagneticBaseline.Band.CHANGE ->
                activity.getString(R.string.sweep_magnetic_change, reading.microTesla, reading.delta)
            MagneticBaseline.Band.STRONG_CHANGE ->
                activity.getString(R.string.sweep_magnetic_strong, reading.microTesla, reading.delta)
        }
        meterReading.setTextColor(
            ContextCompat.getColor(
                activity,
                // A change from the baseline is shown in the warning colour.
                when (reading.band) {
                    MagneticBaseline.Band.CHANGE, MagneticBaseline.Band.STRONG_CHANGE ->
                        R.color.warningAmber
                    MagneticBaseline.Band.CALIBRATING, MagneticBaseline.Band.NEAR_BASELINE ->
                        R.color.onSurface
                },
            ),
        )
    }

    /**
     * Accuracy changes are ignored; only sensor values drive the display.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /**
     * Also resets the button label and stops the extras even when the meter was not running. That
     * is why chooseScenario can call it before every switch.
     */
    fun stop() {
        if (metering) {
            sensors.unregisterListener(this)
            metering = false
        }
        meterButton.text = activity.getString(R.string.sweep_magnetic_start)
        extras.stop()
    }

    // --- checklist ---

    private fun chooseChecklist() {
        // Items follow the order of SweepChecklists.ALL, so the tapped index maps straight back to
        // the list.
        val all = SweepChecklists.ALL
        SecureDialogBuilder(activity)
            .setTitle(activity.getString(R.string.sweep_checklist_title))
            .setItems(all.map { it.name }.toTypedArray()) { _, index ->
                if (checklist != all[index]) {
                    checklist = all[index]
                    checked.clear()
                }
                renderChecklist()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Clears first, so with no checklist the box ends up empty and the button keeps its earlier
     * label.
     */
    private fun renderChecklist() {
        checklistBox.removeAllViews()
        val list = checklist ?: return
        checklistButton.text = activity.getString(R.string.sweep_checklist_change, list.name)
        list.items.forEachIndexed { index, item ->
            checklistBox.addView(CheckBox(activity).apply {
                text = item
                // The tick is set before the listener is attached, so redrawing the list does not
                // mark the report as changed.
                isChecked = index in checked
                isSaveEnabled = false
                // Updates the shared index set, which is what the report saves; the check boxes
                // themselves keep no saved state.
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) checked += index else checked -= index
                    dirty = true
                }
            })
        }
    }

    // --- report ---

    private fun report(): SweepReport = SweepReport(
        place = place.text.toString().trim(),
        date = LocalDate.now().toString(),
        time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")),
        findings = findings,
        bleLines = bluetooth().lines,
        bleScanned = bluetooth().ran,
        netLines = network().lines,
        netScanned = network().ran,
        magneticPeakDelta = magneticPeak,
        checklist = checklist,
        checked = checked.toSet(),
        notes = notes.text.toString().trim(),
        extra = extras.reportLines(),
        verdict = verdict().lines(),
        check = scenario.title,
    )

    /** Writes the report as a draft row if anything changed since the last write. */
    suspend fun saveDraft(target: AppDatabase = db) {
        // The lock also makes a final save wait until this write finishes, so the two never insert
        // separate rows for the same report.
        draftLock.withLock {
            // An unchanged report writes nothing, so repeated calls cost no database work.
            if (!dirty) return@withLock
            // The report reads the current view text, both scan lambdas, the verdict, and the date
            // and time at this moment, with the time as HH:mm (such as 14:05).
            val incident = report().toIncident()
            val draft = draftRowId
            // The first write inserts and keeps the returned id; later writes update that same
            // row.
            if (draft != null) {
                target.incidentDao().update(incident.copy(id = draft))
            } else {
                draftRowId = target.incidentDao().insert(incident)
            }
            // Cleared only after the write returns; a write that throws skips this and leaves the
            // report dirty.
            dirty = false
        }
    }

    /** Autosaves the draft in the background when anything has changed. */
    fun keepDraft() {
        // Checked before launching so an unchanged report starts no coroutine; saveDraft checks
        // again under the lock.
        if (!dirty) return
        scope.launch {
            try {
                saveDraft(db)
            } catch (_: Exception) {
                // The report stays dirty, so the next attempt writes it again.
            }
        }
    }

    private fun save() {
        // A save still in progress blocks a second one.
        if (pendingWrite() != null) return
        // Nothing entered and no draft row means there is nothing to save.
        if (!dirty && draftRowId == null) {
            toast(activity.getString(R.string.sweep_save_empty))
            return
        }
        // Built on the main thread before the coroutine starts, since it reads the views. Without
        // copy(draft = true), it is written as a final row.
        val incident = report().toIncident()
        // Re-enabled in finally, whatever the outcome of the write.
        saveButton.isEnabled = false
        lastWrite = scope.launch {
            try {
                // Off the main thread, and not cancelled part-way through the write.
                withContext(NonCancellable + Dispatchers.IO) {
                    draftLock.withLock {
                        val draft = draftRowId
                        if (draft == null) {
                            db.incidentDao().insert(incident)
                        } else {
                            // Updating with the draft's id turns the autosaved row into the final
                            // one instead of leaving a second row.
                            db.incidentDao().update(incident.copy(id = draft))
                        }
                        // With draftRowId cleared, the next autosave inserts a new row rather than
                        // overwriting this saved one.
                        draftRowId = null
                        dirty = false
                    }
                }
                // Runs after withContext returns to the scope's own dispatcher, so the toast and
                // the button change happen there.
                toast(activity.getString(R.string.sweep_saved))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                toast(activity.getString(R.string.sweep_save_failed, error.message ?: ""))
            } finally {
                saveButton.isEnabled = true
            }
        }
    }

    /** The job that is writing the report, or null when every write has finished. */
    fun pendingWrite(): Job? = lastWrite?.takeIf { it.isActive }

    // --- small view helpers ---

    private fun introCard(): View {
        // The intro card holds verdictBox and limitsBox, so every refreshVerdict call updates what
        // this card shows.
        val caveat = body(activity.getString(R.string.sweep_caveat_short)).apply {
            setTextColor(ContextCompat.getColor(activity, R.color.onSurfaceDim))
        }
        return Ui.card(
            activity,
            verdictBox,
            Ui.primaryButton(activity, activity.getString(R.string.sweep_check_phone)) { runDeviceCheck() },
            caveat,
            // The limits stay folded away until opened.
            Ui.expandable(
                activity,
                activity.getString(R.string.sweep_limits_label),
                limitsBox,
            ),
        )
    }

    private fun column(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
    }

    /**
     * Marked as an accessibility heading so screen readers can move from step to step.
     */
    private fun heading(text: String): TextView = TextView(activity).apply {
        this.text = text
        textSize = 20f
        setTextColor(ContextCompat.getColor(activity, R.color.onSurface))
        setTypeface(typeface, Typeface.BOLD)
        setPadding(0, dp(28), 0, dp(4))
        ViewCompat.setAccessibilityHeading(this, true)
    }

    /**
     * Shared style for plain text; callers such as refreshVerdict and renderFindings override
     * colour, size or padding after creating it.
     */
    private fun body(text: String): TextView = TextView(activity).apply {
        this.text = text
        textSize = 17f
        setTextColor(ContextCompat.getColor(activity, R.color.onSurface))
        setPadding(0, dp(4), 0, dp(8))
    }

    private fun button(label: String, action: () -> Unit): MaterialButton =
        Ui.tonalButton(activity, label, action)

    private fun simpleWatcher(onChange: () -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Any change, clearing the field included, marks the report as changed.
            onChange()
        }
        override fun afterTextChanged(s: Editable?) = Unit
    }

    /**
     * Converts dp to pixels by screen density and truncates: 12 dp at density 2.75 gives 33
     * pixels.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Every message, errors included, uses the long duration.
     */
    private fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
