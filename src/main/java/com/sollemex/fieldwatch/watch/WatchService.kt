/*
 * Runs the background watch as a foreground service. In watch mode it listens to Bluetooth LE
 * advertisements, turns tracker-format ones (and, with all devices on, other ones) into sightings
 * for WatchState, runs the follow detection after each kept sighting and alerts on new findings,
 * and follows position fixes and the mobile network's generation. In away mode it records the
 * phone's screen, unlock, power, USB, airplane-mode, movement and shutdown events instead. Either
 * way a periodic alarm assesses its health through WatchHealth, and every step is written to the
 * session journal through JournalStore and WatchJournal, so the session survives a closed vault.
 */
package com.sollemex.fieldwatch.watch

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.sollemex.fieldwatch.R
import com.sollemex.fieldwatch.ble.BleSignalClassifier
import com.sollemex.fieldwatch.ble.BleSignalType
import java.util.UUID
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * The watch monitor. The Sweep sets [WatchState.awayMode] and [WatchState.allDevices], then calls
 * [start]; [stop] (or the notification's Stop action) ends the session cleanly.
 */
class WatchService : Service() {
    /**
     * Journal of the current session, or null when JournalStore.create threw or after end has
     * closed it; record does nothing while it is null, so the session keeps running without a
     * journal.
     */
    private var store: JournalStore? = null
    /**
     * Set only after startScan succeeds, so stopScan is called only on a scanner that was actually
     * started with scanCallback.
     */
    private var scanner: BluetoothLeScanner? = null
    /**
     * Newest location from either provider; sighting attaches it only when WatchHealth.usableFix
     * accepts its age and accuracy, and healthInput reports its age.
     */
    private var fix: Location? = null
    /**
     * Last label passed to cell, "unknown" included, so a repeated reading is dropped before it
     * reaches WatchState or the journal.
     */
    private var generation: String? = null
    /**
     * Last label that is one of GENERATIONS, used as the "from" side of a journal change. With 4G,
     * then "unknown", then 5G, the change to 5G is still measured from 4G.
     */
    private var knownGeneration: String? = null
    /**
     * Elapsed time the next check alarm was asked for; the ACTION_CHECK branch subtracts it from
     * the delivery time to measure how late the alarm came.
     */
    private var dueElapsed = 0L
    /**
     * Whether awayReceiver is registered, so quietAway calls unregisterReceiver only after
     * listenAway has registered it.
     */
    private var receiving = false
    /**
     * Non-null only when registration succeeded on API 31 and up, so quiet unregisters exactly
     * what was registered.
     */
    private var telephonyCallback: TelephonyCallback? = null

    /**
     * Single results and batches both go through heard, a batch one result at a time; a failed
     * start clears lastRestartOk, which the health assessment reads.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = heard(result)
        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach(::heard)
        override fun onScanFailed(errorCode: Int) {
            WatchState.lastRestartOk = false
            WatchState.lastError = getString(R.string.watch_scan_failed, errorCode)
        }
    }

    /**
     * Each update from GPS or network simply replaces the previous location, with no comparison of
     * their accuracy.
     */
    private val locationListener = LocationListener { fix = it }

    /**
     * Maps each broadcast action to an AwayType; a null result (unlisted action, USB disconnected,
     * or the sticky USB state) records nothing.
     */
    private val awayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> AwayType.SCREEN_ON
                Intent.ACTION_USER_PRESENT -> AwayType.UNLOCKED
                Intent.ACTION_POWER_CONNECTED -> AwayType.POWER_ON
                Intent.ACTION_POWER_DISCONNECTED -> AwayType.POWER_OFF
                Intent.ACTION_SHUTDOWN -> AwayType.SHUTDOWN
                // The airplane-mode broadcast carries the new state as a boolean extra named
                // "state", read as off when absent.
                Intent.ACTION_AIRPLANE_MODE_CHANGED ->
                    if (intent.getBooleanExtra("state", false)) AwayType.AIRPLANE_ON else AwayType.AIRPLANE_OFF
                // The sticky state delivered on registering is the phone as it was left, not an event.
                USB_STATE -> AwayType.USB.takeIf { !isInitialStickyBroadcast && intent.getBooleanExtra("connected", false) }
                else -> null
            }?.let(::awayEvent)
        }
    }

    /** Movement: an acceleration that departs from gravity by more than [MOVE_THRESHOLD]. */
    private val motionListener = object : SensorEventListener {
        // At rest the magnitude is about 9.81, so the difference is near 0. A reading of (0, 0,
        // 12) gives 12 − 9.81 ≈ 2.19 > 1.5, which is MOVED. A reading of (3, 4, 10) gives √125 ≈
        // 11.18, a difference of about 1.37, which records nothing. Repeats are left to the away
        // log's throttle.
        override fun onSensorChanged(event: SensorEvent) {
            // Destructuring a FloatArray takes its first three values, the x, y and z axes.
            val (x, y, z) = event.values
            if (abs(sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH) > MOVE_THRESHOLD) awayEvent(AwayType.MOVED)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    /**
     * Started-only service: nothing binds to it, and every request arrives through onStartCommand.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Published so noteAway can reach this instance from a receiver outside the service.
        live = this
    }

    /**
     * Three paths: the Stop action, the periodic check alarm, and any other start, which either
     * begins a session or re-posts the foreground notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                // The flag is set before stopSelf so the onDestroy that follows treats the end as
                // clean.
                stopping = true
                stopSelf()
            }
            ACTION_CHECK -> if (WatchState.running) {
                // Lateness of the alarm. Due at 1,000,000 ms and delivered at 1,012,000 ms gives
                // 12,000 ms; an early delivery is clamped to 0.
                WatchState.lastAlarmDelayMillis = (SystemClock.elapsedRealtime() - dueElapsed).coerceAtLeast(0)
                check()
            } else stopSelf(startId)
            // A second start while running only renews the foreground promise of that start.
            else -> if (!WatchState.running) begin() else try {
                ServiceCompat.startForeground(this, ONGOING_ID, ongoing(WatchState.awayMode), foregroundTypes(WatchState.awayMode))
            } catch (_: Exception) { }
        }
        // The system does not recreate the service after killing it; a kill without a Stop request
        // reaches onDestroy with stopping false and is journalled as ended by the system.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Only a running session is ended; stopping is then cleared so the next session starts
        // with it false.
        if (WatchState.running) end(clean = stopping)
        stopping = false
        live = null
        super.onDestroy()
    }

    /** Starts a session in the mode the Sweep chose. */
    private fun begin() {
        // WatchState.reset clears everything, including the Sweep's mode choices, so they are
        // saved first and restored right after.
        val away = WatchState.awayMode
        val all = WatchState.allDevices
        WatchState.reset()
        WatchState.awayMode = away
        WatchState.allDevices = all
        val wall = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        WatchState.startedMillis = wall
        WatchState.startedElapsed = elapsed
        // The first 8 characters of a random UUID's text form are kept as the session id.
        WatchState.sessionId = UUID.randomUUID().toString().take(8)
        stopping = false
        try {
            // Foreground must be reached before anything else starts. On failure the service stops
            // without running ever having been set, so onDestroy does not try to end a session.
            ServiceCompat.startForeground(this, ONGOING_ID, ongoing(away), foregroundTypes(away))
        } catch (e: Exception) {
            WatchState.lastError = getString(R.string.watch_start_failed)
            stopSelf()
            return
        }
        // Set after foreground succeeds, since awayEvent and onDestroy depend on it.
        WatchState.running = true
        try {
            // A journal that cannot be created leaves store null and shows a note; the session
            // continues unjournalled.
            store = JournalStore.create(JournalImporter.watchDirectory(this), KeystoreSealer(), SOFT_BYTES, HARD_BYTES, DIRECTORY_LIMIT)
                .also { WatchState.journalName = it.name }
        } catch (e: Exception) {
            WatchState.journalNote = getString(R.string.watch_journal_unavailable)
        }
        // sessionId was assigned above, so the non-null assertion holds here.
        record(WatchJournal.start(WatchState.sessionId!!, wall, all, away))
        if (away) {
            // SET is recorded first, and it passes awayEvent's guard because running and awayMode
            // are both already true.
            awayEvent(AwayType.SET)
            listenAway()
        } else {
            listen(elapsed)
            // Journals and alerts whatever findings WatchState reports as new once listening has
            // started.
            follow()
        }
        // The first check runs immediately; each check schedules the next alarm, which starts the
        // chain.
        check()
    }

    /** Ends the session: stops every listener, writes the final findings and closes the journal. */
    private fun end(clean: Boolean) {
        val wall = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        val away = WatchState.awayMode
        (getSystemService(ALARM_SERVICE) as AlarmManager).cancel(checkIntent())
        // Listeners stop before the final records, so no sighting or event can arrive after them.
        if (away) quietAway() else quiet()
        // The last word on each finding, with whether the person marked it as theirs.
        if (!away) WatchState.findings().forEach { record(findingRecord(it, wall, WatchState.isKnown(it.key))) }
        if (clean) record(WatchJournal.stop(wall)) else {
            WatchState.lastError = getString(R.string.watch_ended_by_system)
            // lastError was assigned on the line above, so the assertion holds.
            record(WatchJournal.health(wall, Health(MonitorState.STOPPED, listOf(WatchState.lastError!!))))
        }
        WatchState.setHealth(Health(MonitorState.STOPPED), elapsed, wall)
        // The store is closed last, after every record; with store null, any later record call
        // does nothing.
        store?.close(wall)
        store = null
        WatchState.running = false
        // The ongoing notification is removed together with the foreground state.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    // ------------------------------------------------------------------ watch mode

    @SuppressLint("MissingPermission")
    private fun listen(elapsed: Long) {
        // Bluetooth is started first, and its outcome goes into WatchState whether or not it
        // succeeds.
        restartScan(elapsed)
        if (locationAllowed()) {
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            // Providers absent from this device are skipped. A minimum distance of 0 means updates
            // are paced only by FIX_MILLIS, which is 30 s.
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                try {
                    if (provider in lm.allProviders) lm.requestLocationUpdates(provider, FIX_MILLIS, 0f, locationListener, Looper.getMainLooper())
                } catch (_: RuntimeException) {
                    // A provider that refuses is left out; health reports a missing fix.
                }
            }
        }
        // The callback exists only from API 31; on older versions the network is read solely by
        // sampleCell during each check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val callback = object : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
                override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
                    // With 5G non-standalone, networkType reports LTE while the override says NR,
                    // so the override is checked first. NR_NSA over LTE gives "5G", not "4G".
                    val nr = info.overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
                        info.overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED
                    cell(System.currentTimeMillis(), if (nr) "5G" else generationOf(info.networkType))
                }
            }
            // Registration can throw without phone-state permission; telephonyCallback then stays
            // null.
            try {
                (getSystemService(TELEPHONY_SERVICE) as TelephonyManager).registerTelephonyCallback(mainExecutor, callback)
                telephonyCallback = callback
            } catch (_: RuntimeException) {
                // Without the callback the periodic check still samples the network.
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun quiet() {
        // Stopping is attempted even if Bluetooth was switched off meanwhile; any RuntimeException
        // is ignored.
        try { scanner?.stopScan(scanCallback) } catch (_: RuntimeException) { }
        scanner = null
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) telephonyCallback?.let {
            (getSystemService(TELEPHONY_SERVICE) as TelephonyManager).unregisterTelephonyCallback(it)
        }
        telephonyCallback = null
    }

    /**
     * (Re)starts listening. Android quietly cuts long unfiltered scans short, so the periodic check
     * restarts it every [RESTART_MILLIS]; the outcome is what health reads.
     */
    @SuppressLint("MissingPermission")
    private fun restartScan(elapsed: Long) {
        // The previous scan is stopped first so the same callback is not started twice, which the
        // Bluetooth stack rejects as already started.
        try { scanner?.stopScan(scanCallback) } catch (_: RuntimeException) { }
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // Either the string resource describing why scanning could not start, or null once the
        // scan is running.
        val problem = when {
            adapter == null -> R.string.watch_bluetooth_unavailable
            !adapter.isEnabled -> R.string.watch_bluetooth_off
            else -> try {
                val s = adapter.bluetoothLeScanner
                // The adapter returns no LE scanner while Bluetooth is off or when the permission
                // is missing.
                if (s == null) R.string.watch_bluetooth_permission_or_off else {
                    // Null filters make the scan unfiltered, so every advertisement reaches heard.
                    s.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build(), scanCallback)
                    scanner = s
                    null
                }
            } catch (_: RuntimeException) {
                R.string.watch_bluetooth_permission_or_off
            }
        }
        // Time and outcome are written even on failure. Because check paces restarts by
        // lastRestartElapsed, a failed start is retried only after RESTART_MILLIS.
        WatchState.lastRestartWall = System.currentTimeMillis()
        WatchState.lastRestartElapsed = elapsed
        WatchState.lastRestartOk = problem == null
        if (problem != null) WatchState.lastError = getString(problem)
    }

    /** One advertisement: any of them proves reception; tracker formats (or all, if chosen) are kept. */
    private fun heard(result: ScanResult) {
        // Every advertisement counts as proof of reception before filtering; only kept sightings
        // update the advertisement count.
        val wall = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        WatchState.lastAnyAdvertisementElapsed = elapsed
        WatchState.lastReceiveProofElapsed = elapsed
        val s = sighting(result, wall, elapsed) ?: return
        WatchState.noteAdvertisement(wall, elapsed)
        // follow runs only when WatchState.add returns true for the sighting.
        if (WatchState.add(s)) follow()
    }

    /**
     * The sighting an advertisement gives, keyed by the tracker's stable identity where its format
     * has one and by the address otherwise; null when it is not watched. Common ordinary formats
     * are skipped in all-devices mode too.
     */
    private fun sighting(result: ScanResult, wall: Long, elapsed: Long): Sighting? {
        val record = result.scanRecord
        val makers = record?.manufacturerSpecificData
        // Turns the SparseArray of manufacturer data into (company id, bytes) pairs, dropping
        // entries with null bytes.
        val manufacturer = (0 until (makers?.size() ?: 0)).mapNotNull { i -> makers!!.valueAt(i)?.let { makers.keyAt(i) to it } }
        val services = record?.serviceUuids?.map { it.uuid.toString() }.orEmpty()
        // Service-data entries with null bytes are dropped, keyed by the UUID's string form.
        val serviceData = record?.serviceData?.mapNotNull { (uuid, bytes) -> bytes?.let { uuid.uuid.toString() to it } }?.toMap().orEmpty()
        val (type, reason) = BleSignalClassifier.classify(manufacturer, services, serviceData)
        val tracker = type == BleSignalType.ALERT
        // A sighting is kept if it is in a tracker format, or if all-devices is on and the type is
        // not NOISE; otherwise null.
        if (!tracker && !(WatchState.allDevices && type != BleSignalType.NOISE)) return null
        // Reading the address can throw SecurityException without the connect permission; the
        // address is then null.
        val address = try { result.device?.address } catch (_: SecurityException) { null }
        // The stable key comes first from data under Bluetooth company id 0x004C, then from a
        // tracker service's data.
        val stable = makers?.get(APPLE)?.let(BleSignalClassifier::extractStableFindMyKeySegment)
            ?: BleSignalClassifier.trackerServiceKey(serviceData)
        // Trackers use the stable key, falling back to the address; other devices always use the
        // address. With neither, the advertisement is dropped.
        val key = (if (tracker) stable else null) ?: address ?: return null
        // A tracker label ends with the key's last 4 characters; an unrecognised device shows its
        // advertised name or the key's last 5 characters.
        val label = if (tracker) getString(R.string.watch_tracker_format, reason ?: "Tracker format", key.takeLast(4))
            else getString(R.string.watch_unrecognized_device, record?.deviceName ?: key.takeLast(5))
        // An unusable location leaves latitude and longitude null rather than attaching a stale or
        // coarse position.
        val at = fix?.takeIf { WatchHealth.usableFix(fixAge(it, elapsed), if (it.hasAccuracy()) it.accuracy else null) }
        return Sighting(key, label, wall, result.rssi, at?.latitude, at?.longitude, elapsed, tracker)
    }

    /** Journals and alerts the findings not alerted yet. */
    private fun follow() {
        val wall = System.currentTimeMillis()
        // Each finding is journalled as not known and then alerted, once per finding that
        // newFindings returns.
        for (f in WatchState.newFindings()) {
            record(findingRecord(f, wall, known = false))
            alert(f)
        }
    }

    /**
     * The journal gets a short tag built from the session id and the key, not the key itself.
     */
    private fun findingRecord(f: FollowFinding, wall: Long, known: Boolean) = WatchJournal.finding(
        wall, WatchJournal.shortTag(WatchState.sessionId ?: "", f.key), f.level, f.label,
        f.minutes, f.windows, f.metres, known, f.tracker,
    )

    @SuppressLint("MissingPermission")
    private fun alert(f: FollowFinding) {
        // The line reads "moved with you" only for MOVED_WITH_YOU; every other level uses the
        // "near" text.
        val line = getString(if (f.level == FollowLevel.MOVED_WITH_YOU) R.string.watch_tracker_moved else R.string.watch_tracker_near, f.label)
        val nm = NotificationManagerCompat.from(this)
        // The high-importance channel is created on each alert; re-creating an existing channel id
        // keeps its user settings.
        nm.createNotificationChannel(NotificationChannelCompat.Builder(ALERT_CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
            .setName(getString(R.string.watch_findings)).build())
        // This generic version is what a locked screen shows, because the full alert is
        // VISIBILITY_PRIVATE.
        val public = NotificationCompat.Builder(this, ALERT_CHANNEL).setSmallIcon(R.drawable.ic_nav_sweep)
            .setContentTitle(getString(R.string.watch_review_needed)).setContentText(getString(R.string.watch_alert_text)).build()
        val n = NotificationCompat.Builder(this, ALERT_CHANNEL)
            .setSmallIcon(R.drawable.ic_nav_sweep)
            .setContentTitle(getString(R.string.watch_review_needed))
            .setContentText(line)
            .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.watch_alert_detail, line)))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .setContentIntent(openSweep())
            .setAutoCancel(true)
            .build()
        try {
            // One id per key: the low 16 bits of the hash plus 7400. A hash of 0x12345678 gives
            // 0x5678 = 22136, so id 29536. A repeat alert for the same key replaces the earlier
            // one. Ids run from 7400 to 72935, above ONGOING_ID.
            nm.notify(ALERT_ID_BASE + (f.key.hashCode() and 0xffff), n)
        } catch (_: SecurityException) {
            // Notifications are not allowed; health says so and the finding is in the journal.
        }
    }

    /** Follows the mobile network's generation; a change between 2G and 5G goes to the journal. */
    private fun cell(wall: Long, label: String) {
        if (label == generation) return
        generation = label
        WatchState.addCell(wall, label)
        // The change is taken before knownGeneration moves, so it runs from the previous
        // recognised generation to the new label.
        val change = knownGeneration?.let { CellLog.change(wall, it, label) }
        if (label in GENERATIONS) knownGeneration = label
        change?.let { record(WatchJournal.cell(wall, it.from, it.to)) }
    }

    @SuppressLint("MissingPermission")
    private fun sampleCell(wall: Long) {
        // Without phone-state permission the check takes no reading at all.
        if (!granted(Manifest.permission.READ_PHONE_STATE)) return
        try {
            cell(wall, generationOf((getSystemService(TELEPHONY_SERVICE) as TelephonyManager).dataNetworkType))
        } catch (_: RuntimeException) {
            // No reading this time.
        }
    }

    // ------------------------------------------------------------------ away mode

    private fun listenAway() {
        val filter = IntentFilter().apply {
            listOf(Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT, Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_SHUTDOWN, Intent.ACTION_AIRPLANE_MODE_CHANGED, USB_STATE)
                .forEach(::addAction)
        }
        // The receiver is registered as not exported; receiving is set only after this call
        // returns.
        ContextCompat.registerReceiver(this, awayReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiving = true
        val sm = getSystemService(SENSOR_SERVICE) as SensorManager
        val accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Lets health tell that movement cannot be detected when the device has no accelerometer.
        WatchState.motionAvailable = accelerometer != null
        accelerometer?.let { sm.registerListener(motionListener, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    private fun quietAway() {
        // The guard lets quietAway run even when listenAway never ran.
        if (receiving) unregisterReceiver(awayReceiver)
        receiving = false
        (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(motionListener)
    }

    /** Records one away-mode event, unless the log throttles it as a repeat. */
    private fun awayEvent(type: AwayType) {
        // noteAway can arrive from outside after the session ended or during watch mode; both are
        // ignored.
        if (!WatchState.running || !WatchState.awayMode) return
        val wall = System.currentTimeMillis()
        // WatchState.away.add returns false for a throttled repeat, and then nothing is
        // journalled.
        if (WatchState.away.add(type, wall, SystemClock.elapsedRealtime())) record(WatchJournal.away(wall, type))
    }

    // ------------------------------------------------------------------ health

    /** The periodic check: keeps listening alive, assesses health and schedules the next check. */
    private fun check() {
        val wall = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        val away = WatchState.awayMode
        if (!away) {
            // Checks come every 5 minutes and restarts every 20. With a restart at 0, the checks
            // at 5, 10 and 15 minutes skip it, and the check at 20 restarts, later if the alarm
            // was delayed.
            if (elapsed - WatchState.lastRestartElapsed >= RESTART_MILLIS) restartScan(elapsed)
            sampleCell(wall)
            WatchState.prune(elapsed)
        }
        val h = WatchHealth.assess(healthInput(elapsed, away))
        // Health is journalled only when it differs from the previous assessment, but WatchState
        // always gets the new one with its times.
        if (h != WatchState.health) record(WatchJournal.health(wall, h))
        WatchState.setHealth(h, elapsed, wall)
        // Lateness is written in whole seconds, null before any alarm has been delivered, and
        // without forcing a sync.
        record(WatchJournal.heartbeat(wall, WatchState.lastAlarmDelayMillis?.div(1000)), sync = false)
        dueElapsed = elapsed + CHECK_MILLIS
        try {
            (getSystemService(ALARM_SERVICE) as AlarmManager)
                .setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, dueElapsed, checkIntent())
        } catch (_: RuntimeException) {
            WatchState.lastError = getString(R.string.watch_alarm_failed)
        }
    }

    private fun healthInput(elapsed: Long, away: Boolean): WatchHealth.Input {
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        return WatchHealth.Input(
            running = WatchState.running,
            bluetoothOn = try { adapter?.isEnabled == true } catch (_: SecurityException) { false },
            scanPermission = granted(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN
                else Manifest.permission.ACCESS_FINE_LOCATION),
            lastScanStartOk = WatchState.lastRestartOk,
            restartAgeMillis = WatchState.lastRestartElapsed.takeIf { it > 0 }?.let { elapsed - it },
            alarmDelayMillis = WatchState.lastAlarmDelayMillis,
            locationPermission = locationAllowed(),
            locationOn = LocationManagerCompat.isLocationEnabled(lm),
            fixAgeMillis = fix?.let { fixAge(it, elapsed) },
            notificationsAllowed = NotificationManagerCompat.from(this).areNotificationsEnabled(),
            allDevices = WatchState.allDevices,
            silenceMillis = elapsed - maxOf(WatchState.lastAnyAdvertisementElapsed, WatchState.startedElapsed),
            receiveProofAgeMillis = WatchState.lastReceiveProofElapsed.takeIf { it > 0 }?.let { elapsed - it },
            away = away,
            motionAvailable = WatchState.motionAvailable,
        )
    }

    // ------------------------------------------------------------------ plumbing

    /** Appends to the session journal; a record that cannot be kept is reported, never thrown. */
    private fun record(line: String, sync: Boolean = true) {
        val s = store ?: return
        // A failed or throwing append sets a note instead of propagating; only saved records are
        // counted.
        val saved = try { s.append(line, sync) } catch (_: Exception) { false }
        if (saved) WatchState.journalRecords++ else WatchState.journalNote = getString(R.string.watch_journal_not_saved)
        WatchState.journalName = s.name
    }

    private fun ongoing(away: Boolean): Notification {
        val channel = if (away) AWAY_CHANNEL else ONGOING_CHANNEL
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(channel, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(if (away) R.string.watch_away_channel else R.string.watch_running)).build()
        )
        // The request codes 1, 2 and 3 used across this class keep the Stop, open and check
        // PendingIntents from replacing one another.
        val stop = PendingIntent.getService(this, 1, Intent(this, WatchService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_nav_sweep)
            .setContentTitle(getString(if (away) R.string.watch_away_running else R.string.watch_running))
            .setContentText(getString(if (away) R.string.watch_away_text else R.string.watch_ongoing_text))
            .setOngoing(true)
            .setContentIntent(openSweep())
            .addAction(0, getString(R.string.watch_stop), stop)
            .build()
    }

    /** Opens the app (through whichever launcher entry is enabled) on the Sweep. */
    private fun openSweep(): PendingIntent? = packageManager.getLaunchIntentForPackage(packageName)?.let {
        // The extra tells the launched app to open the Sweep tab; the result is null when the
        // package has no launch intent.
        PendingIntent.getActivity(this, 2, it.putExtra("open_tab", "sweep"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun checkIntent(): PendingIntent = PendingIntent.getService(this, 3,
        Intent(this, WatchService::class.java).setAction(ACTION_CHECK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Connected-device for the radios; location too when watching with a position. */
    private fun foregroundTypes(away: Boolean): Int =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) 0
        else ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or
            (if (!away && locationAllowed()) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun locationAllowed() =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Age of a location in milliseconds. A reading stamped at 5,000,000,000 ns, which is 5,000 ms,
     * seen at 35,000 ms elapsed is 30,000 ms old.
     */
    private fun fixAge(f: Location, elapsed: Long) = elapsed - f.elapsedRealtimeNanos / 1_000_000

    companion object {
        private const val ACTION_STOP = "com.sollemex.fieldwatch.watch.STOP"
        private const val ACTION_CHECK = "com.sollemex.fieldwatch.watch.CHECK"
        private const val USB_STATE = "android.hardware.usb.action.USB_STATE"
        private const val ONGOING_CHANNEL = "watch"
        private const val AWAY_CHANNEL = "watch_away"
        private const val ALERT_CHANNEL = "watch_findings"
        private const val ONGOING_ID = 7301
        private const val ALERT_ID_BASE = 7400
        /**
         * Bluetooth company identifier under whose manufacturer data sighting looks for the stable
         * key segment.
         */
        private const val APPLE = 0x004C
        private val GENERATIONS = setOf("2G", "3G", "4G", "5G")

        /** Health and heartbeat checks, listening restarts and position requests. */
        const val CHECK_MILLIS = 5 * 60_000L
        /**
         * Interval after which check restarts the unfiltered scan.
         */
        const val RESTART_MILLIS = 20 * 60_000L
        /**
         * Minimum interval between location updates requested from each provider.
         */
        private const val FIX_MILLIS = 30_000L
        /**
         * Allowed departure from gravity, in m/s², before a reading counts as movement.
         */
        private const val MOVE_THRESHOLD = 1.5f

        /** Journal sizes; the reader takes chunks up to 4 MiB plus room for the closing records. */
        private const val SOFT_BYTES = 1024L * 1024
        /**
         * Largest journal chunk size, in bytes, passed to JournalStore.create.
         */
        private const val HARD_BYTES = 4L * 1024 * 1024
        /**
         * Size limit for the whole watch directory, in bytes.
         */
        private const val DIRECTORY_LIMIT = 16L * 1024 * 1024

        /**
         * The running instance, or null; volatile so noteAway on another thread sees the current
         * value.
         */
        @Volatile private var live: WatchService? = null
        /** Set by [stop] or the notification's Stop action: the next onDestroy ends the session cleanly. */
        @Volatile private var stopping = false

        /** Starts the watch in the mode set in [WatchState]; does nothing while one runs. */
        fun start(context: Context) {
            // startForegroundService requires a startForeground call, which onStartCommand makes
            // both for a new session and when one is already running.
            ContextCompat.startForegroundService(context, Intent(context, WatchService::class.java))
        }

        /** Ends the running session cleanly. */
        fun stop(context: Context) {
            // The flag is set before stopService so the resulting onDestroy ends the session
            // cleanly.
            stopping = true
            context.stopService(Intent(context, WatchService::class.java))
        }

        /** An away-mode event seen outside the service (the unlock log's receiver). */
        internal fun noteAway(type: AwayType) {
            // With no service alive, the event is dropped.
            live?.awayEvent(type)
        }

        /** The generation label of a TelephonyManager network type; other labels are ignored downstream. */
        internal fun generationOf(type: Int): String = when (type) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> "2G"
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"
            TelephonyManager.NETWORK_TYPE_LTE -> "4G"
            TelephonyManager.NETWORK_TYPE_NR -> "5G"
            else -> "unknown"
        }
    }
}
