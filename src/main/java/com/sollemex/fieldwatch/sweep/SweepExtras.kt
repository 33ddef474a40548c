/*
 * Builds the sweep's extra sections and runs their checks: the watch and away mode of the
 * monitor service with known tags, unreadable journals and the unlock log; the app review with its
 * baseline; the Wi-Fi survey with trusted networks; the lens finder and torch; the ultrasound
 * listen; and the tools (QR scan, link check, venue score, sightings, protocol cards). Every view
 * is built once in the constructor, which never calls back into the controller; onChange runs only
 * after a user action has changed data. results() and reportLines() hand what was gathered to the
 * verdict and the saved report, and stop() ends every camera, microphone and scan this class
 * started (the monitor service keeps running by design).
 */
package com.sollemex.fieldwatch.sweep

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.TextureView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import com.sollemex.fieldwatch.R
import com.sollemex.fieldwatch.SecureDialogBuilder
import com.sollemex.fieldwatch.data.AppDatabase
import com.sollemex.fieldwatch.data.Incident
import com.sollemex.fieldwatch.ui.Ui
import com.sollemex.fieldwatch.vault.ClipboardBleach
import com.sollemex.fieldwatch.watch.AwayReport
import com.sollemex.fieldwatch.watch.JournalImporter
import com.sollemex.fieldwatch.watch.KnownTags
import com.sollemex.fieldwatch.watch.SightingPatterns
import com.sollemex.fieldwatch.watch.UnlockAdminReceiver
import com.sollemex.fieldwatch.watch.UnlockJournal
import com.sollemex.fieldwatch.watch.WatchReport
import com.sollemex.fieldwatch.watch.WatchService
import com.sollemex.fieldwatch.watch.WatchState
import com.sollemex.fieldwatch.watch.WatchSummary
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The sweep sections that SweepController takes ready-made: [now], [away], [phone] (its app part),
 * [network] (its Wi-Fi part), [lens], [sound] and [tools]. [onChange] is called after a check has
 * produced or changed data, never from the constructor or from [refresh].
 */
internal class SweepExtras(
    val activity: AppCompatActivity,
    private val scope: LifecycleCoroutineScope,
    val db: AppDatabase,
    private val requestPermissions: (Array<String>, (Boolean) -> Unit) -> Unit,
    private val onChange: () -> Unit,
) {
    // --- gathered data ---

    /** The last app review, or null until one has run. */
    private var audit: AppAuditCollector.Result? = null
    private var appFindings: List<AppFinding>? = null
    /** The last survey's access points, or null until a survey has run. */
    private var wifiPoints: List<AccessPoint>? = null
    private var wifiFindings: List<WifiFinding> = emptyList()
    private var networkResults: List<NetworkBaseline.Result> = emptyList()
    /** The joined network's name (quotes stripped) and address as read during the last survey. */
    private var connectedSsid: String? = null
    private var connectedBssid: String? = null
    private var trusted: List<NetworkBaseline.Trusted> = emptyList()
    /** Known tags by key, as saved; loaded on the first refresh. */
    private var known: Map<String, String> = emptyMap()
    private var storedLoaded = false
    private var lensUsed = false
    private var torchOn = false
    private var qrUsed = false
    private var qrRunning = false
    private var soundResult: UltrasoundAnalyzer.Result? = null
    private var venue: VenueRisk.Result? = null
    private var wifiJob: Job? = null

    // --- NOW: the watch, known tags and unreadable journals ---

    private val watchRow = Ui.statusRow(activity, "Watch")
    private val sessionRow = Ui.statusRow(activity, "Session")
    private val coverageRow = Ui.statusRow(activity, "Coverage")
    private val allDevices = CheckBox(activity).apply {
        text = activity.getString(R.string.sweep_watch_all_devices)
        isSaveEnabled = false
    }
    private val watchButton = button(activity.getString(R.string.sweep_watch_start)) { toggleWatch() }
    private val watchNote = body("")
    private val watchResults = body("").apply { setTextIsSelectable(true) }
    private val knownText = body("")
    private val journalText = body("")
    private val journalBox = column(
        journalText,
        button(activity.getString(R.string.sweep_journal_retry)) { retryJournals() },
        button(activity.getString(R.string.sweep_journal_discard)) { discardJournals() },
    )

    val now: View = column(
        watchRow, sessionRow, coverageRow, allDevices, watchButton,
        button(activity.getString(R.string.sweep_watch_refresh)) { refresh() },
        watchNote,
        body(activity.getString(R.string.sweep_watch_battery_hint), dim = true),
        watchResults,
        Ui.sectionLabel(activity, activity.getString(R.string.sweep_known_title)),
        knownText,
        button(activity.getString(R.string.sweep_known_mark)) { markKnown() },
        button(activity.getString(R.string.sweep_known_manage)) { manageKnown() },
        journalBox,
    )

    // --- AWAY: away mode and the unlock log ---

    private val awayRow = Ui.statusRow(activity, "Away mode")
    private val awayButton = button(activity.getString(R.string.sweep_away_start)) { toggleAway() }
    private val awayNote = body("")
    private val awayResults = body("").apply { setTextIsSelectable(true) }
    private val unlockStatus = body("")
    private val unlockButton = button(activity.getString(R.string.sweep_unlock_on)) { toggleUnlockLog() }
    private val admin = ComponentName(activity, UnlockAdminReceiver::class.java)
    private val policy = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    val away: View = column(
        awayRow, awayButton, awayNote, awayResults,
        Ui.sectionLabel(activity, "Unlock log"),
        body(activity.getString(R.string.sweep_unlock_intro)),
        unlockStatus, unlockButton,
        Ui.expandable(
            activity, activity.getString(R.string.sweep_details_label),
            body(activity.getString(R.string.sweep_unlock_about)),
        ),
    )

    // --- PHONE: the app review and its baseline ---

    private val auditButton = button(activity.getString(R.string.sweep_audit_button)) { runAudit() }
    private val auditStatus = body("")
    private val auditBox = column()
    private val baselineText = body("").apply { setTextIsSelectable(true) }

    val phone: View = column(
        auditButton, auditStatus, auditBox,
        button(activity.getString(R.string.sweep_save_baseline)) { saveBaselineNow() },
        button(activity.getString(R.string.sweep_compare_baseline)) { compareBaseline() },
        baselineText,
    )

    // --- NETWORK: the Wi-Fi survey and trusted networks ---

    private val wifiButton = button(activity.getString(R.string.sweep_wifi_button)) { startSurvey() }
    private val wifiStatus = body("")
    private val wifiText = body("").apply { setTextIsSelectable(true) }
    private val trustButton = button(activity.getString(R.string.sweep_trust_button)) { trustJoined() }
        .apply { isEnabled = false }
    private val trustText = body("")

    val network: View = column(
        wifiButton, body(activity.getString(R.string.sweep_wifi_precise_location), dim = true),
        wifiStatus, wifiText, trustButton,
        button(activity.getString(R.string.sweep_trust_forget)) { forgetTrusted() },
        trustText,
    )

    // --- LENS: the lens finder and the torch ---

    private val lensView = TextureView(activity).apply {
        contentDescription = activity.getString(R.string.sweep_lens_content_description)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 320))
        visibility = View.GONE
    }
    private val lensFinder = LensFinder(activity, lensView) { message -> lensView.visibility = View.GONE; toast(message) }
    private val torchButton = button(activity.getString(R.string.sweep_torch_on)) { toggleTorch() }

    val lens: View = column(
        lensView,
        button(activity.getString(R.string.sweep_lens_rear)) { startLens(front = false) },
        button(activity.getString(R.string.sweep_lens_front)) { startLens(front = true) },
        button(activity.getString(R.string.sweep_lens_stop)) { stopLens() },
        torchButton,
    )

    // --- SOUND: the ultrasound listen ---

    private val soundText = body("").apply { setTextIsSelectable(true) }
    private val soundButton = button(activity.getString(R.string.sweep_sound_start)) { toggleSound() }
    private val ultrasound = UltrasoundCheck(
        onDone = { result ->
            soundResult = result
            soundButton.text = activity.getString(R.string.sweep_sound_start)
            soundText.text = result.evidence.lines().joinToString("\n")
            onChange()
        },
        onError = { message ->
            soundButton.text = activity.getString(R.string.sweep_sound_start)
            soundText.text = message
        },
    )

    val sound: View = column(soundButton, soundText)

    // --- TOOLS: QR scan, link check, venue score, sightings and protocol cards ---

    private val qrView = TextureView(activity).apply {
        contentDescription = activity.getString(R.string.sweep_lens_content_description)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 320))
        visibility = View.GONE
    }
    private val qrButton = button(activity.getString(R.string.sweep_qr_button)) { toggleQr() }
    private val qrText = body("").apply { setTextIsSelectable(true) }
    private val qrScanner = QrScanner(activity, qrView, { raw -> showQr(raw) }) { message ->
        qrRunning = false
        qrView.visibility = View.GONE
        qrButton.text = activity.getString(R.string.sweep_qr_button)
        toast(message)
    }
    private val linkInput = EditText(activity).apply {
        hint = activity.getString(R.string.sweep_link_hint)
        isSaveEnabled = false
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
    }
    private val linkText = body("").apply { setTextIsSelectable(true) }
    private val linkCopy = button(activity.getString(R.string.link_check_copy_cleaned)) { copyCleaned() }
        .apply { visibility = View.GONE }
    private var cleanedLink: String? = null
    private val venueText = body("")

    val tools: View = column(
        Ui.sectionLabel(activity, activity.getString(R.string.sweep_qr_title)),
        body(activity.getString(R.string.sweep_qr_intro)),
        qrView, qrButton, qrText,
        Ui.expandable(activity, activity.getString(R.string.sweep_details_label), body(activity.getString(R.string.sweep_qr_about))),
        Ui.sectionLabel(activity, activity.getString(R.string.sweep_link_title)),
        linkInput,
        button(activity.getString(R.string.sweep_link_button)) { checkLink() },
        linkText, linkCopy,
        Ui.sectionLabel(activity, activity.getString(R.string.sweep_venue_title)),
        button(activity.getString(R.string.sweep_venue_button)) { scoreVenue() },
        venueText,
        Ui.sectionLabel(activity, activity.getString(R.string.sweep_sightings_title)),
        button(activity.getString(R.string.sweep_sighting_button)) { logSighting() },
        button(activity.getString(R.string.sweep_sightings_title)) { showSightings() },
        Ui.sectionLabel(activity, activity.getString(R.string.sweep_protocols_title)),
        button(activity.getString(R.string.sweep_protocols_button)) { chooseProtocol() },
    )

    /** Each section's intro, shown in its details box; the phone, network and tools have none here. */
    val intros: Map<View, String?> = mapOf(
        now to activity.getString(R.string.sweep_watch_intro),
        away to activity.getString(R.string.sweep_away_intro),
        lens to activity.getString(R.string.sweep_lens_intro),
        sound to activity.getString(R.string.sweep_sound_intro),
    )

    // --- the controller's entry points ---

    /** Shows the protocol card with this title; a title no card has shows nothing. */
    fun showProtocol(title: String) {
        val card = Protocols.ALL.firstOrNull { it.title == title } ?: return
        SecureDialogBuilder(activity)
            .setTitle(card.title)
            .setMessage(
                card.steps.mapIndexed { i, step ->
                    activity.getString(R.string.sweep_numbered_step, i + 1, step)
                }.joinToString("\n\n"),
            )
            .setPositiveButton(R.string.sweep_close, null)
            .show()
    }

    /**
     * Redraws the watch, away, unlock-log and journal views from the monitor's shared state. The
     * first call also loads the saved known tags and trusted networks. Never calls onChange.
     */
    fun refresh() {
        renderWatch()
        renderAway()
        renderUnlock()
        renderJournals()
        if (!storedLoaded) {
            storedLoaded = true
            scope.launch {
                try {
                    known = db.incidentDao().latestByPlatform(KnownTags.PLATFORM)
                        ?.let { KnownTags.decode(it.description) }.orEmpty()
                    WatchState.setKnown(known.keys)
                    trusted = loadTrusted()
                    renderWatch()
                } catch (_: Exception) {
                    // Nothing saved can be read; the lists stay empty until a save.
                }
            }
        }
    }

    /** One entry per check SweepVerdict counts that these sections run. */
    fun results(): List<SweepVerdict.SectionResult> {
        val watching = WatchState.startedMillis > 0
        return listOf(
            SweepVerdict.SectionResult(
                name = "Apps",
                ran = appFindings != null,
                needsLook = appFindings.orEmpty().map { "${it.app.label}: ${it.reasons.joinToString("; ")}" },
                coverage = "Apps: only apps in this profile are listed, and an app's permissions do " +
                    "not show what it does with them.",
            ),
            SweepVerdict.SectionResult(
                name = "Wi-Fi survey",
                ran = wifiPoints != null,
                needsLook = wifiFindings.map { it.title } +
                    networkResults.filter { it.level == NetworkBaseline.Level.REVIEW }.map { it.title },
                coverage = "Wi-Fi survey: only networks that broadcast in range during the scan; a " +
                    "camera on a wired or hidden link shows nothing.",
            ),
            SweepVerdict.SectionResult(
                name = "Watch",
                ran = watching && !WatchState.awayMode,
                needsLook = if (WatchState.awayMode) emptyList() else unknownFindings().map { it.label },
                coverage = "Watch: only Bluetooth signals heard while it was listening.",
            ),
            SweepVerdict.SectionResult(
                name = "Away mode",
                ran = watching && WatchState.awayMode,
                needsLook = if (WatchState.awayMode) AwayReport.needsLook(WatchState.away.events(), ::clock) else emptyList(),
                coverage = "Away mode: ${AwayReport.CANNOT_SEE}",
            ),
        )
    }

    /** Ends the camera, torch, microphone and Wi-Fi scan; the monitor service keeps running. */
    fun stop() {
        stopLens()
        if (torchOn && lensFinder.setTorch(false)) torchOn = false
        torchButton.text = activity.getString(if (torchOn) R.string.sweep_torch_off else R.string.sweep_torch_on)
        if (qrRunning) toggleQr()
        if (ultrasound.running) soundText.text = activity.getString(R.string.sweep_sound_cancelled)
        ultrasound.stop()
        soundButton.text = activity.getString(R.string.sweep_sound_start)
        wifiJob?.cancel()
    }

    /** The lines these sections add to the saved report, after the checklist. */
    fun reportLines(): List<String> = buildList {
        appFindings?.let { found ->
            add(activity.getString(R.string.sweep_audit_report, found.size, audit?.apps?.count { !it.system } ?: 0))
            found.forEach { add("- ${it.app.label} (${it.app.packageName}): ${it.reasons.joinToString("; ")}") }
        }
        wifiPoints?.let { points ->
            add(activity.getString(R.string.sweep_wifi_report, points.size, wifiFindings.size))
            wifiFindings.forEach { add("- ${it.title}: ${it.detail}") }
            networkResults.forEach { add("- ${it.title}") }
        }
        if (lensUsed) add(activity.getString(R.string.sweep_lens_used))
        if (qrUsed) add(activity.getString(R.string.sweep_qr_used))
        soundResult?.let { result ->
            add(activity.getString(R.string.sweep_sound_report))
            addAll(result.evidence.lines().map { "  $it" })
        }
        venue?.let { add(activity.getString(R.string.sweep_venue_report, it.score, verdictWord(it.verdict), it.reason)) }
        if (WatchState.awayMode) addAll(AwayReport.lines(awayInput(), AwayLinesClock(this@SweepExtras)))
        else addAll(WatchReport.lines(watchInput(), ResultsClock(this@SweepExtras)))
    }

    // --- members the helper files use ---

    /** Local date and time of a wall-clock instant, as the watch and away lines show it. */
    fun clock(wall: Long): String = JournalImporter.time(wall)

    fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Scans for Wi-Fi access points, reads the joined network, and compares both with the rules and
     * the trusted list. Waits for the scan broadcast at most [SCAN_WAIT_MILLIS], then reads what the
     * phone has.
     */
    suspend fun survey() {
        val wifi = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifi.isWifiEnabled) {
            wifiStatus.text = activity.getString(R.string.sweep_wifi_off)
            return
        }
        wifiStatus.text = activity.getString(R.string.sweep_wifi_listening)
        val points = try {
            scan(wifi)
        } catch (e: CancellationException) {
            // stop() ended the survey: nothing was read.
            wifiStatus.text = ""
            throw e
        } catch (e: Exception) {
            wifiStatus.text = activity.getString(R.string.sweep_wifi_failed, e.message ?: "")
            return
        }
        if (points.isEmpty()) {
            wifiStatus.text = activity.getString(R.string.sweep_wifi_no_results)
            return
        }
        @Suppress("DEPRECATION")
        val info = wifi.connectionInfo
        // WifiInfo gives the name in quotes (or "<unknown ssid>"), while scan results are bare.
        connectedSsid = info?.ssid?.removeSurrounding("\"")
            ?.takeUnless { it.isBlank() || it == WifiManager.UNKNOWN_SSID }
        connectedBssid = info?.bssid
        trusted = try { loadTrusted() } catch (_: Exception) { trusted }
        wifiPoints = points
        wifiFindings = WifiSurveyRules.evaluate(points, connectedSsid)
        networkResults = NetworkBaseline.compare(points, connectedSsid, connectedBssid, trusted)
        renderWifi()
        onChange()
    }

    // --- watch and away mode ---

    private fun toggleWatch() {
        if (WatchState.running && !WatchState.awayMode) {
            WatchService.stop(activity)
            renderWatch()
            onChange()
            return
        }
        if (WatchState.running) {
            toast(activity.getString(R.string.sweep_watch_away_running))
            return
        }
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        requestPermissions(perms) { granted ->
            if (granted) startMonitor(away = false)
            else toast(activity.getString(R.string.sweep_watch_permissions_needed))
        }
    }

    private fun toggleAway() {
        if (WatchState.running && WatchState.awayMode) {
            WatchService.stop(activity)
            renderAway()
            onChange()
            return
        }
        if (WatchState.running) {
            toast(activity.getString(R.string.sweep_away_watch_running))
            return
        }
        startMonitor(away = true)
    }

    /**
     * Asks for notifications (the service's only way to speak), then starts the service in the
     * chosen mode; without notifications it still starts and says so.
     */
    private fun startMonitor(away: Boolean) {
        val notify = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()
        requestPermissions(notify) { notified ->
            if (!notified) {
                toast(activity.getString(if (away) R.string.sweep_away_no_notifications else R.string.sweep_watch_no_notifications))
            }
            try {
                WatchState.awayMode = away
                if (!away) WatchState.allDevices = allDevices.isChecked
                WatchService.start(activity)
            } catch (e: Exception) {
                toast(
                    activity.getString(
                        if (away) R.string.sweep_away_start_failed else R.string.sweep_watch_start_failed,
                        e.message ?: "",
                    ),
                )
            }
            renderWatch()
            renderAway()
            onChange()
        }
    }

    private fun renderWatch() {
        val running = WatchState.running
        val awayOn = WatchState.awayMode
        watchRow.set(WatchSummary.watch(running, awayOn, WatchState.health))
        sessionRow.set(WatchSummary.session(running && !awayOn, System.currentTimeMillis() - WatchState.startedMillis))
        coverageRow.set(WatchSummary.coverage(running && !awayOn, WatchState.health))
        watchButton.text = activity.getString(
            if (running && !awayOn) R.string.sweep_watch_stop else R.string.sweep_watch_start,
        )
        allDevices.isEnabled = !running
        val lines = if (awayOn) emptyList() else WatchReport.lines(watchInput(), ResultsClock(this))
        watchNote.text = when {
            running && awayOn -> activity.getString(R.string.sweep_watch_away_running)
            lines.isEmpty() -> activity.getString(R.string.sweep_watch_not_started)
            else -> ""
        }
        watchResults.text = lines.joinToString("\n")
        knownText.text = if (known.isEmpty()) activity.getString(R.string.sweep_known_none)
        else known.values.joinToString("\n") { "• $it" }
    }

    private fun renderAway() {
        val running = WatchState.running
        val awayOn = WatchState.awayMode
        awayRow.set(WatchSummary.away(running, awayOn, WatchState.health))
        awayButton.text = activity.getString(
            if (running && awayOn) R.string.sweep_away_stop else R.string.sweep_away_start,
        )
        val lines = if (awayOn) AwayReport.lines(awayInput(), AwayLinesClock(this)) else emptyList()
        awayNote.text = when {
            running && !awayOn -> activity.getString(R.string.sweep_away_watch_running)
            lines.isEmpty() -> activity.getString(R.string.sweep_away_not_started)
            else -> ""
        }
        awayResults.text = lines.joinToString("\n")
    }

    private fun watchInput() = WatchReport.Input(
        startedWall = WatchState.startedMillis.takeIf { it > 0 },
        running = WatchState.running,
        health = WatchState.health,
        coverage = WatchState.coverage.summary(SystemClock.elapsedRealtime(), System.currentTimeMillis()),
        tagsHeard = WatchState.distinctKeys(),
        located = WatchState.located,
        lastAdvertisementWall = WatchState.lastAdvertisementWall.takeIf { it > 0 },
        findings = WatchState.findings(),
        known = known.keys,
        downgrades = WatchState.cellChanges().filter { it.downgrade },
        lastError = WatchState.lastError,
        evictedDevices = WatchState.evictedDevices,
        allDevices = WatchState.allDevices,
        journalNote = WatchState.journalNote,
    )

    private fun awayInput() = AwayReport.Input(
        startedWall = WatchState.startedMillis.takeIf { it > 0 },
        running = WatchState.running,
        health = WatchState.health,
        coverage = WatchState.coverage.summary(SystemClock.elapsedRealtime(), System.currentTimeMillis()),
        events = WatchState.away.events(),
        lastError = WatchState.lastError,
        journalNote = WatchState.journalNote,
    )

    private fun unknownFindings() = WatchState.findings().filter { it.key !in known }

    // --- known tags ---

    private fun markKnown() {
        val candidates = unknownFindings()
        if (candidates.isEmpty()) {
            toast(activity.getString(R.string.sweep_known_none))
            return
        }
        SecureDialogBuilder(activity)
            .setTitle(activity.getString(R.string.sweep_known_title))
            .setItems(candidates.map { it.describe() }.toTypedArray()) { _, index ->
                val finding = candidates[index]
                val name = EditText(activity).apply { setText(finding.label); isSaveEnabled = false }
                SecureDialogBuilder(activity)
                    .setTitle(activity.getString(R.string.sweep_known_title))
                    .setMessage(activity.getString(R.string.sweep_known_message))
                    .setView(name)
                    .setPositiveButton(R.string.sweep_known_confirm) { _, _ ->
                        saveKnown(known + (finding.key to name.text.toString().trim().ifBlank { finding.label }))
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun manageKnown() {
        if (known.isEmpty()) {
            toast(activity.getString(R.string.sweep_known_none))
            return
        }
        val keys = known.keys.toList()
        SecureDialogBuilder(activity)
            .setTitle(activity.getString(R.string.sweep_known_manage_title))
            .setItems(keys.map { known.getValue(it) }.toTypedArray()) { _, index ->
                SecureDialogBuilder(activity)
                    .setTitle(known.getValue(keys[index]))
                    .setPositiveButton(R.string.sweep_known_remove) { _, _ -> saveKnown(KnownTags.without(known, keys[index])) }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            .setNeutralButton(R.string.sweep_known_forget) { _, _ ->
                SecureDialogBuilder(activity)
                    .setTitle(activity.getString(R.string.sweep_known_forget_title))
                    .setMessage(activity.getString(R.string.sweep_known_forget_message))
                    .setPositiveButton(R.string.sweep_known_forget_confirm) { _, _ -> saveKnown(emptyMap()) }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Saves the known tags, tells the monitor, and redraws; a failed save changes nothing. */
    private fun saveKnown(next: Map<String, String>) {
        scope.launch {
            try {
                saveKnownTags(next)
                known = next
                WatchState.setKnown(next.keys)
                renderWatch()
                onChange()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(activity.getString(R.string.sweep_known_failed, e.message ?: ""))
            }
        }
    }

    // --- unreadable journals ---

    private fun renderJournals() {
        val unreadable = WatchState.unreadableJournals
        journalBox.visibility = if (unreadable.isEmpty()) View.GONE else View.VISIBLE
        journalText.text = activity.getString(R.string.sweep_journal_unreadable, unreadable.size) + "\n" +
            unreadable.joinToString("\n") { "• ${it.name}: ${it.reason}" }
    }

    private fun retryJournals() {
        scope.launch {
            try {
                val outcome = JournalImporter.run(activity, db)
                toast(activity.getString(R.string.sweep_journal_retry_result, outcome.imported, outcome.unreadable.size))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(activity.getString(R.string.sweep_journal_retry_failed, e.message ?: ""))
            }
            renderJournals()
        }
    }

    private fun discardJournals() {
        val names = WatchState.unreadableJournals.map { it.name }
        SecureDialogBuilder(activity)
            .setTitle(activity.getString(R.string.sweep_journal_discard_title))
            .setMessage(activity.getString(R.string.sweep_journal_discard_message))
            .setPositiveButton(R.string.sweep_journal_discard_confirm) { _, _ ->
                scope.launch {
                    withContext(Dispatchers.IO) { JournalImporter.discard(activity, names) }
                    renderJournals()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // --- unlock log ---

    private fun renderUnlock() {
        val on = policy.isAdminActive(admin)
        val notSaved = UnlockJournal.notSaved(activity)
        unlockStatus.text = activity.getString(if (on) R.string.sweep_unlock_status_on else R.string.sweep_unlock_status_off) +
            if (notSaved > 0) "\n" + activity.getString(R.string.sweep_unlock_not_saved, notSaved) else ""
        unlockButton.text = activity.getString(if (on) R.string.sweep_unlock_off else R.string.sweep_unlock_on)
    }

    /**
     * Turning it on asks the system to make the receiver a device admin; turning it off removes it
     * after a confirmation. The status redraws on the next refresh.
     */
    private fun toggleUnlockLog() {
        if (!policy.isAdminActive(admin)) {
            try {
                activity.startActivity(
                    Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                        .putExtra(
                            DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                            activity.getString(R.string.sweep_unlock_add_explanation),
                        ),
                )
            } catch (_: Exception) {
                toast(activity.getString(R.string.sweep_unlock_failed))
            }
            return
        }
        SecureDialogBuilder(activity)
            .setTitle(activity.getString(R.string.sweep_unlock_off_title))
            .setMessage(activity.getString(R.string.sweep_unlock_off_message))
            .setPositiveButton(R.string.sweep_unlock_off_confirm) { _, _ ->
                try {
                    policy.removeActiveAdmin(admin)
                } catch (_: Exception) {
                    toast(activity.getString(R.string.sweep_unlock_failed))
                }
                renderUnlock()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // --- app review and baseline ---

    private fun runAudit() {
        auditButton.isEnabled = false
        auditStatus.text = activity.getString(R.string.sweep_audit_reading)
        scope.launch {
            try {
                val result = AppAuditCollector.collect(activity)
                audit = result
                appFindings = AppRiskRules.evaluate(result.apps, System.currentTimeMillis(), activity.packageName)
                renderAudit()
                onChange()
            } catch (e: Exception) {
                auditStatus.text = activity.getString(R.string.sweep_audit_failed, e.message ?: "")
            } finally {
                auditButton.isEnabled = true
            }
        }
    }

    private fun renderAudit() {
        val result = audit ?: return
        val found = appFindings.orEmpty()
        auditStatus.text = activity.getString(R.string.sweep_audit_summary, result.apps.count { !it.system }, found.size)
        auditBox.removeAllViews()
        found.forEach { finding ->
            val app = finding.app
            auditBox.addView(body(activity.getString(R.string.sweep_audit_app_label, app.label, app.packageName)).apply {
                setTypeface(typeface, Typeface.BOLD)
            })
            auditBox.addView(body(
                finding.reasons.joinToString("\n") { "• $it" } + "\n" +
                    activity.getString(R.string.sweep_audit_installed, JournalImporter.date(app.firstInstallMillis)),
            ))
            auditBox.addView(button(activity.getString(R.string.sweep_open_app_info)) { openAppInfo(app.packageName) })
        }
        if (result.apps.isEmpty()) auditBox.addView(body(activity.getString(R.string.sweep_audit_incomplete), dim = true))
        if ((result.snapshot.profileCount ?: 1) > 1) {
            auditBox.addView(body(activity.getString(R.string.sweep_audit_current_profile), dim = true))
        }
    }

    private fun openAppInfo(pkg: String) {
        try {
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null)))
        } catch (_: Exception) {
            toast(activity.getString(R.string.sweep_open_setting_failed))
        }
    }

    /** Saves the installed apps and special access as a baseline note, reading them first if needed. */
    private fun saveBaselineNow() {
        scope.launch {
            try {
                val result = audit ?: AppAuditCollector.collect(activity).also { audit = it }
                saveBaseline(
                    Incident(
                        date = LocalDate.now().toString(),
                        platform = Baseline.PLATFORM,
                        handle = "Baseline",
                        description = Baseline.encode(result.apps, result.privileged),
                        evidenceLocation = "",
                    ),
                )
                baselineText.text = activity.getString(R.string.sweep_baseline_saved)
            } catch (e: Exception) {
                baselineText.text = activity.getString(R.string.sweep_baseline_failed, e.message ?: "")
            }
        }
    }

    /** Reads the apps afresh and lists what changed since the newest saved baseline. */
    private fun compareBaseline() {
        scope.launch {
            try {
                val row = db.incidentDao().latestByPlatform(Baseline.PLATFORM)
                val before = row?.let { Baseline.decode(it.description) }
                if (row == null || before == null) {
                    baselineText.text = activity.getString(R.string.sweep_baseline_missing)
                    return@launch
                }
                val result = AppAuditCollector.collect(activity).also { audit = it }
                val diff = Baseline.diff(before, result.apps, result.privileged)
                val lines = listOf(activity.getString(R.string.sweep_baseline_date, row.date)) +
                    if (diff.empty) listOf(activity.getString(R.string.sweep_baseline_no_change))
                    else diff.added.map { activity.getString(R.string.sweep_baseline_app_added, it) } +
                        diff.removed.map { activity.getString(R.string.sweep_baseline_app_removed, it) } +
                        diff.reinstalled.map { activity.getString(R.string.sweep_baseline_app_reinstalled, it) } +
                        diff.privilegedAdded.map { activity.getString(R.string.sweep_baseline_access_added, it) } +
                        diff.privilegedRemoved.map { activity.getString(R.string.sweep_baseline_access_removed, it) }
                baselineText.text = lines.joinToString("\n")
            } catch (e: Exception) {
                baselineText.text = activity.getString(R.string.sweep_baseline_failed, e.message ?: "")
            }
        }
    }

    // --- Wi-Fi survey and trusted networks ---

    private fun startSurvey() {
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) { granted ->
            if (!granted) {
                wifiStatus.text = activity.getString(R.string.sweep_wifi_precise_location)
                return@requestPermissions
            }
            wifiJob?.cancel()
            wifiJob = scope.launch { runWifiSurvey() }
        }
    }

    /** Starts a scan and waits for its broadcast, then reads the results as access points. */
    private suspend fun scan(wifi: WifiManager): List<AccessPoint> {
        val arrived = CompletableDeferred<Unit>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                arrived.complete(Unit)
            }
        }
        ContextCompat.registerReceiver(
            activity, receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
            ContextCompat.RECEIVER_EXPORTED,
        )
        try {
            // A refused scan (the system throttles them) leaves the last results to read.
            @Suppress("DEPRECATION")
            if (wifi.startScan()) withTimeoutOrNull(SCAN_WAIT_MILLIS) { arrived.await() }
        } finally {
            activity.unregisterReceiver(receiver)
        }
        @Suppress("DEPRECATION")
        return wifi.scanResults.orEmpty().map {
            AccessPoint(it.SSID.orEmpty(), it.BSSID.orEmpty(), it.capabilities.orEmpty(), it.level, it.frequency)
        }
    }

    private suspend fun loadTrusted(): List<NetworkBaseline.Trusted> =
        db.incidentDao().latestByPlatform(NetworkBaseline.PLATFORM)
            ?.let { NetworkBaseline.decode(it.description) }.orEmpty()

    private fun renderWifi() {
        wifiStatus.text = if (wifiFindings.isEmpty()) activity.getString(R.string.sweep_wifi_no_matches, wifiPoints?.size ?: 0)
        else activity.getString(R.string.sweep_wifi_matches, wifiFindings.size)
        wifiText.text = (
            wifiFindings.map { "• ${it.title}\n${it.detail}" } +
                networkResults.map { "• ${it.title}\n${it.evidence.lines().joinToString("\n")}" } +
                NetworkBaseline.summary(trusted, networkResults)
            ).joinToString("\n\n")
        trustButton.isEnabled = NetworkBaseline.connectedTrustable(wifiPoints.orEmpty(), connectedSsid, connectedBssid) != null
    }

    /** Marks the joined access point, as seen in the last survey, as one of yours. */
    private fun trustJoined() {
        val ap = NetworkBaseline.connectedTrustable(wifiPoints.orEmpty(), connectedSsid, connectedBssid) ?: return
        SecureDialogBuilder(activity)
            .setTitle(activity.getString(R.string.sweep_trust_title))
            .setMessage(activity.getString(R.string.sweep_trust_message, ap.ssid, ap.bssid))
            .setPositiveButton(R.string.sweep_trust_confirm) { _, _ -> storeTrusted(NetworkBaseline.trust(trusted, ap)) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun forgetTrusted() {
        SecureDialogBuilder(activity)
            .setTitle(activity.getString(R.string.sweep_trust_forget_title))
            .setMessage(activity.getString(R.string.sweep_trust_forget_message))
            .setPositiveButton(R.string.sweep_trust_forget) { _, _ -> storeTrusted(emptyList()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun storeTrusted(next: List<NetworkBaseline.Trusted>) {
        scope.launch {
            try {
                saveTrusted(next)
                trusted = next
                trustText.text = activity.getString(R.string.sweep_trust_saved, next.size)
            } catch (e: Exception) {
                trustText.text = activity.getString(R.string.sweep_trust_failed, e.message ?: "")
            }
        }
    }

    // --- lens finder and torch ---

    private fun startLens(front: Boolean) {
        requestPermissions(arrayOf(Manifest.permission.CAMERA)) { granted ->
            if (!granted) {
                toast(activity.getString(R.string.sweep_lens_needs_camera))
                return@requestPermissions
            }
            // One camera at a time: the QR reader gives way.
            if (qrRunning) toggleQr()
            lensView.visibility = View.VISIBLE
            lensFinder.start(front)
            if (!lensUsed) {
                lensUsed = true
                onChange()
            }
        }
    }

    private fun stopLens() {
        lensFinder.stop()
        lensView.visibility = View.GONE
    }

    private fun toggleTorch() {
        if (lensFinder.setTorch(!torchOn)) {
            torchOn = !torchOn
            torchButton.text = activity.getString(if (torchOn) R.string.sweep_torch_off else R.string.sweep_torch_on)
        } else {
            toast(activity.getString(if (lensFinder.running) R.string.sweep_torch_in_use else R.string.sweep_torch_unavailable))
        }
    }

    // --- ultrasound ---

    private fun toggleSound() {
        if (ultrasound.running) {
            ultrasound.stop()
            soundButton.text = activity.getString(R.string.sweep_sound_start)
            soundText.text = activity.getString(R.string.sweep_sound_cancelled)
            return
        }
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO)) { granted ->
            if (!granted) {
                toast(activity.getString(R.string.sweep_sound_needs_mic))
                return@requestPermissions
            }
            ultrasound.start()
            soundButton.text = activity.getString(R.string.sweep_sound_stop)
            soundText.text = activity.getString(R.string.sweep_sound_listening)
        }
    }

    // --- QR scan ---

    private fun toggleQr() {
        if (qrRunning) {
            qrScanner.stop()
            qrRunning = false
            qrView.visibility = View.GONE
            qrButton.text = activity.getString(R.string.sweep_qr_button)
            return
        }
        requestPermissions(arrayOf(Manifest.permission.CAMERA)) { granted ->
            if (!granted) {
                toast(activity.getString(R.string.sweep_lens_needs_camera))
                return@requestPermissions
            }
            stopLens()
            qrView.visibility = View.VISIBLE
            qrRunning = true
            qrText.text = ""
            qrButton.text = activity.getString(R.string.sweep_qr_stop)
            qrScanner.start()
        }
    }

    /** Shows what a decoded code holds, with the link check for a link; nothing is opened. */
    private fun showQr(raw: String) {
        qrRunning = false
        qrView.visibility = View.GONE
        qrButton.text = activity.getString(R.string.sweep_qr_scan_again)
        val described = QrPayload.describe(raw)
        val link = described.link?.let { LinkInspector.inspect(it) }
        qrText.text = (
            listOf(activity.getString(R.string.sweep_qr_payload, described.shown)) +
                described.evidence.lines() +
                listOfNotNull(link?.let { activity.getString(R.string.sweep_qr_link_check, it.host ?: "") }) +
                link?.notes.orEmpty().map { "• $it" }
            ).joinToString("\n")
        qrUsed = true
        onChange()
    }

    // --- link check ---

    private fun checkLink() {
        val url = LinkInspector.firstLink(linkInput.text.toString())
        cleanedLink = null
        linkCopy.visibility = View.GONE
        if (url == null) {
            linkText.text = activity.getString(R.string.link_check_none)
            return
        }
        val report = LinkInspector.inspect(url)
        val notes = report.notes.joinToString("\n") { "• $it" }
        linkText.text = (
            report.host?.let { activity.getString(R.string.sweep_link_result_with_host, it, notes) }
                ?: activity.getString(R.string.sweep_link_result_without_host, notes)
            ) + (report.cleaned?.let { "\n\n" + activity.getString(R.string.sweep_link_cleaned, it) } ?: "")
        report.cleaned?.let {
            cleanedLink = it
            linkCopy.visibility = View.VISIBLE
        }
    }

    private fun copyCleaned() {
        val cleaned = cleanedLink ?: return
        ClipboardBleach.copy(activity, "link", cleaned, false)
        toast(activity.getString(R.string.link_check_copied))
    }

    // --- venue score ---

    /** Three 0-4 choices, with the warning signs suggesting the vulnerability; OK scores them. */
    private fun scoreVenue() {
        fun scale() = RadioGroup(activity).apply {
            orientation = RadioGroup.HORIZONTAL
            (0..4).forEach { n -> addView(RadioButton(activity).apply { text = "$n"; id = View.generateViewId(); isSaveEnabled = false }) }
            check(getChildAt(0).id)
        }
        fun value(group: RadioGroup) = group.indexOfChild(group.findViewById(group.checkedRadioButtonId)).coerceAtLeast(0)
        val threat = scale()
        val vulnerability = scale()
        val impact = scale()
        val signs = VenueRisk.VULNERABILITY_SIGNS.map { sign -> CheckBox(activity).apply { text = sign; isSaveEnabled = false } }
        signs.forEach { box ->
            box.setOnCheckedChangeListener { _, _ ->
                val suggested = VenueRisk.vulnerabilityFromSigns(signs.count { it.isChecked })
                vulnerability.check(vulnerability.getChildAt(suggested).id)
            }
        }
        val form = column(
            body(activity.getString(R.string.sweep_venue_threat)), threat,
            body(activity.getString(R.string.sweep_venue_vulnerability)), *signs.toTypedArray(), vulnerability,
            body(activity.getString(R.string.sweep_venue_impact)), impact,
        ).apply { setPadding(Ui.dp(activity, 24), Ui.dp(activity, 8), Ui.dp(activity, 24), 0) }
        SecureDialogBuilder(activity)
            .setTitle(activity.getString(R.string.sweep_venue_title))
            .setView(android.widget.ScrollView(activity).apply { addView(form) })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val result = VenueRisk.score(value(threat), value(vulnerability), value(impact))
                venue = result
                venueText.text = activity.getString(R.string.sweep_venue_result, verdictWord(result.verdict), result.reason) +
                    "\n" + activity.getString(R.string.sweep_venue_score, result.score)
                onChange()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun verdictWord(verdict: VenueRisk.Verdict): String = activity.getString(
        when (verdict) {
            VenueRisk.Verdict.ACCEPTABLE -> R.string.sweep_venue_acceptable
            VenueRisk.Verdict.CAUTION -> R.string.sweep_venue_caution
            VenueRisk.Verdict.DECLINE -> R.string.sweep_venue_decline
        },
    )

    // --- sightings ---

    /** Asks who (required) and where, then stores the sighting; a blank who stores nothing. */
    private fun logSighting() {
        val who = EditText(activity).apply { hint = activity.getString(R.string.sweep_sighting_who); isSaveEnabled = false }
        val where = EditText(activity).apply { hint = activity.getString(R.string.sweep_sighting_where); isSaveEnabled = false }
        SecureDialogBuilder(activity)
            .setTitle(activity.getString(R.string.sweep_sighting_title))
            .setView(column(who, where).apply { setPadding(Ui.dp(activity, 24), Ui.dp(activity, 8), Ui.dp(activity, 24), 0) })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val handle = who.text.toString().trim()
                if (handle.isEmpty()) toast(activity.getString(R.string.sweep_sighting_missing_description))
                else scope.launch { recordSighting(handle, where.text.toString().trim()) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Lists the logged sightings: repeated descriptions first, then the timeline, with a copy button. */
    private fun showSightings() {
        scope.launch {
            val rows = try { sightingNotes() } catch (_: Exception) { emptyList() }
            val notes = rows.map { SightingPatterns.Note(it.date, it.handle, it.description) }
            val text = if (notes.isEmpty()) activity.getString(R.string.sweep_sightings_none)
            else activity.getString(R.string.sweep_sightings_so_far, notes.size) + "\n\n" +
                SightingPatterns.summary(notes) + "\n\n" + SightingPatterns.timeline(notes)
            val dialog = SecureDialogBuilder(activity)
                .setTitle(activity.getString(R.string.sweep_sightings_title))
                .setMessage(text)
                .setPositiveButton(R.string.sweep_close, null)
            if (notes.isNotEmpty()) {
                dialog.setNeutralButton(R.string.sweep_sightings_copy) { _, _ ->
                    ClipboardBleach.copy(activity, "sightings", text, false)
                    toast(activity.getString(R.string.sweep_sightings_copied))
                }
            }
            dialog.show()
        }
    }

    // --- protocol cards ---

    private fun chooseProtocol() {
        val titles = Protocols.ALL.map { it.title }
        SecureDialogBuilder(activity)
            .setTitle(activity.getString(R.string.sweep_protocols_title))
            .setItems(titles.toTypedArray()) { _, index -> showProtocol(titles[index]) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // --- small view helpers ---

    private fun column(vararg children: View): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        children.forEach { addView(it) }
    }

    private fun body(text: String, dim: Boolean = false): TextView = Ui.body(activity, text, dim)

    private fun button(label: String, action: () -> Unit) = Ui.tonalButton(activity, label, action)

    private fun Ui.StatusRow.set(line: WatchSummary.Line) = set(line.text, Ui.Tone.valueOf(line.tone.name))

    private companion object {
        /** How long a survey waits for the scan-results broadcast. */
        const val SCAN_WAIT_MILLIS = 15_000L
    }
}
