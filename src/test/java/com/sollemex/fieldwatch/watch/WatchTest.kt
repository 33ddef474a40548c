/*
 * Runs the watch's jobs under Robolectric: the monitor from start to its note, away mode, the
 * unlock log, an unreadable journal, and the journal store's size limits and torn tail.
 */
package com.sollemex.fieldwatch.watch

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.admin.DeviceAdminReceiver
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sollemex.fieldwatch.data.AppDatabase
import com.sollemex.fieldwatch.data.Incident
import com.sollemex.fieldwatch.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

/**
 * Each test gets its own in-memory database, so no incidents carry over between tests; setUp below
 * resets the static state these tests read.
 */
@RunWith(RobolectricTestRunner::class)
class WatchTest {
    /**
     * TemporaryFolder gives the store test its own directory, deleted after the test, so its file
     * sizes are measured apart from the app's watch directory.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var db: AppDatabase
    /**
     * This is a getter, not a stored value, so each use asks the current application for its
     * adapter.
     */
    private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @Before fun setUp() {
        AndroidKeyStoreStandIn.register()
        // Robolectric runs the tests on the main thread, and Room refuses main-thread queries
        // unless they are allowed here.
        db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
        UnlockJournal.rotateAndList(app) // drop a store cached by an earlier test
        // WatchState is reached statically, so its values can remain from an earlier test in the
        // same process; the fields these tests check are set back to a known start here.
        WatchState.reset()
        WatchState.running = false
        WatchState.unreadableJournals = emptyList()
        // Granting these up front lets the service scan, read location and post its alert without
        // a permission request that a test could not answer.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Closing the in-memory database discards its incidents before the next test builds a new one.
     */
    @After fun tearDown() = db.close()

    /**
     * With minutes at 0 this only runs tasks already due on the main looper; idle(6) also moves
     * the clock six minutes on and runs whatever falls due on the way.
     */
    private fun idle(minutes: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    /** Starts the service the way the Sweep does, then hands the started intent to Robolectric. */
    private fun startWatch(): ServiceController<WatchService> {
        // Robolectric records a started service instead of running it, so the intent taken from
        // nextStartedService is replayed through buildService with flags 0 and start id 1.
        WatchService.start(app)
        return Robolectric.buildService(WatchService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * Runs the importer to completion on this thread, then reads back every incident filed under
     * the platform "Sweep", which is where these tests look for the watch's notes.
     */
    private fun importNotes(): Pair<JournalImport.Outcome, List<Incident>> {
        val r = runBlocking { JournalImporter.run(app, db) }
        return r to runBlocking { db.incidentDao().listByPlatform("Sweep") }
    }

    /** A Find My format advertisement with a fixed key, from a rotating address. */
    private fun tracker(address: String): ScanResult {
        // The payload is built the same way on every call, so results differ only in device
        // address; the first test relies on this to hear one key across changing addresses.
        val payload = byteArrayOf(0x12, 0x19, 0x10) + ByteArray(24) { (it + 1).toByte() }
        val ad = byteArrayOf(30, 0xFF.toByte(), 0x4C, 0x00) + payload
        // parseFromBytes is not public, so it is reached by reflection and made accessible first.
        val record = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
            .apply { isAccessible = true }.invoke(null, ad) as ScanRecord
        val device = adapter.getRemoteDevice(address)
        // The signal is fixed at -60 and the timestamp is read from the elapsed-realtime clock, so
        // each result carries the time of the window it is sent in.
        return ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos())
    }

    @Test fun trackerMovingAlongRaisesAnAlertAndBecomesAWatchNote() {
        shadowOf(adapter).setEnabled(true)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val service = startWatch()
        assertTrue(WatchState.running)
        val info = app.packageManager.getServiceInfo(ComponentName(app, WatchService::class.java), 0)
        // A nonzero type means the manifest declares this service with a foreground service type.
        assertTrue(info.foregroundServiceType != 0)
        // single() also checks that starting the watch registered exactly one scan callback.
        val scan = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        // One key heard in four windows over 18 minutes while the phone moved about 1.3 km.
        listOf(52.0, 52.0, 52.006, 52.012).forEachIndexed { i, lat ->
            if (i > 0) idle(6)
            // Each fix is delivered and idled before that window's scan result, so the result is
            // heard at the new position; four windows with three six-minute gaps take 18 minutes.
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 4.0; accuracy = 10f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            idle()
            // The last address digit follows the index, 00 to 03, so the address changes every
            // window while the payload stays the same.
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, tracker("AA:BB:CC:00:00:0$i"))
        }
        // A single finding shows the four results from different addresses were merged, and
        // windows counts all four of them.
        val finding = WatchState.findings().single()
        assertEquals(FollowLevel.MOVED_WITH_YOU, finding.level)
        assertEquals(4, finding.windows)
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.channelId == "watch_findings" }
        assertTrue("${alert.extras.getCharSequence("android.text")}".endsWith("was heard as you moved"))

        // The periodic check, due 5 minutes in and run at 18, reports its lateness.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // Replaying the alarm's saved intent as start id 2 runs the check; the clock stands at 18
        // minutes, so 18 - 5 = 13 minutes, 13 * 60_000 = 780000 ms.
        service.withIntent(shadowOf(alarm.operation).savedIntent).startCommand(0, 2)
        assertEquals(13 * 60_000L, WatchState.lastAlarmDelayMillis)
        // The one late check is enough to move health to DEGRADED, with that one reason.
        assertEquals(Health(MonitorState.DEGRADED, listOf("The phone ran the last scheduled check 13 min late")), WatchState.health)

        WatchService.stop(app)
        // destroy runs onDestroy; after it the test expects running to be false and a journal the
        // importer can read.
        service.destroy()
        assertFalse(WatchState.running)
        val (r, notes) = importNotes()
        assertEquals(1, r.imported)
        val note = notes.single()
        assertEquals("Watch", note.handle)
        assertTrue(note.needsFollowUp)
        // Only the yyyy-MM-dd shape of the date is checked, not a particular day.
        assertTrue(Regex("\\d{4}-\\d{2}-\\d{2}").matches(note.date))
        assertTrue(note.description.contains("Needs a look (heard as you moved): ${finding.label}"))
        assertTrue(note.description.contains("Stopped normally."))
        assertTrue(note.description.contains("check 13 min late"))
        // After a successful import pending() lists nothing, so no journal is left waiting in the
        // watch directory.
        assertEquals(emptyList<String>(), DirectoryFiles(JournalImporter.watchDirectory(app), KeystoreSealer()).pending())
        // A second import finds nothing left to write.
        assertEquals(0, importNotes().first.imported)
    }

    @Test fun awayModeEventsBecomeAnAwayNote() {
        // Set before the start so the service comes up in away mode.
        WatchState.awayMode = true
        val service = startWatch()
        // Broadcasts wait on Robolectric's queue; idle() delivers them before the next step.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()
        // The failed attempt goes straight to the admin receiver, not through a broadcast, and is
        // still expected in the away note below.
        UnlockAdminReceiver().onPasswordFailed(app, Intent(), Process.myUserHandle())
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle()
        WatchService.stop(app)
        service.destroy()

        val (r, notes) = importNotes()
        assertEquals(2, r.imported) // the away journal and the unlock journal
        val away = notes.single { it.handle == "Away mode" }
        // Each phrase counts one event of a kind sent above; passing it as the message names the
        // missing phrase when the check fails.
        listOf("Screen turned on once", "Power connected once", "Phone unlocked once", "Unlock attempt failed once")
            .forEach { assertTrue(it, away.description.contains(it)) }
        assertTrue(away.needsFollowUp)
    }

    @Test fun unlockAttemptsFromTheAdminReceiverBecomeANote() {
        // Querying for the admin-enabled action confirms the manifest registers
        // UnlockAdminReceiver for device-admin broadcasts.
        val receivers = app.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.packageName), 0)
        assertTrue(receivers.any { it.activityInfo.name == UnlockAdminReceiver::class.java.name })
        val receiver = UnlockAdminReceiver()
        // Calling onReceive lets DeviceAdminReceiver dispatch by action to onPasswordFailed or
        // onPasswordSucceeded, with the user given in EXTRA_USER.
        fun send(action: String) = receiver.onReceive(app, Intent(action).putExtra(Intent.EXTRA_USER, Process.myUserHandle()))
        repeat(3) { send(DeviceAdminReceiver.ACTION_PASSWORD_FAILED) }
        send(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED)

        // Three failures then a success make one episode, which the success closes with the unlock
        // time.
        val note = importNotes().second.single()
        assertEquals("Unlock attempts", note.handle)
        assertTrue(note.description.contains("Episode 1: 3 times between"))
        assertTrue(note.description.contains("then the phone was unlocked at"))
        assertTrue(note.needsFollowUp)
    }

    @Test fun aJournalThatCannotBeOpenedIsKeptAndReported() {
        // The name has the shape of a journal file with the .fwj suffix, so the importer tries to
        // open it, but the text inside is no journal.
        val name = "0000000000001-deadbeef.fwj"
        val file = File(JournalImporter.watchDirectory(app).apply { mkdirs() }, name)
        file.writeText("This is no journal at all.")
        val (r, notes) = importNotes()
        assertEquals(listOf(name), r.unreadable.map { it.name })
        // The outcome's unreadable list is also put on WatchState.
        assertEquals(r.unreadable, WatchState.unreadableJournals)
        assertEquals("This is not a watch journal this version can read.", r.unreadable.single().reason)
        // The unreadable file stays where it was and produces no note.
        assertTrue(file.exists() && notes.isEmpty())

        // discard returns how many files it deleted and also empties the matching entries from
        // WatchState.
        assertEquals(1, JournalImporter.discard(app, listOf(name)))
        assertFalse(file.exists())
        assertTrue(WatchState.unreadableJournals.isEmpty())
    }

    @Test fun storeRotatesAtSoftLimitStopsAtHardLimitAndCountsWhatItDropped() {
        val dir = tmp.newFolder()
        val sealer = KeystoreSealer()
        // Frames of 41 bytes after a 20-byte header: four fit under 200 bytes.
        val store = JournalStore.create(dir, sealer, 200, 320, 700)
        // 20 + 4 * 41 = 184 fits 200 while a fifth frame would make 225, so each chunk takes four;
        // 20 + 7 * 41 = 307 fits 320 while an eighth makes 348, so the last takes seven: 4 + 4 + 7
        // = 15 saved.
        val saved = (1..40).map { store.append(UnlockLog.fail(1000L + it), false) }
        // Closing with 9999 writes the final record read below as "O\t9999\t25".
        store.close(9999)
        assertEquals(15, saved.count { it })
        assertEquals(List(15) { true } + List(25) { false }, saved) // nothing is saved after the first drop

        val files = DirectoryFiles(dir, sealer)
        val names = files.pending().sorted()
        // Two full chunks, then the directory has no room for another, so the third grows to the hard size.
        assertEquals(listOf(184L, 184L, 346L), names.map { File(dir, it).length() })
        val reads = names.map(files::read)
        assertTrue(reads.all { it.status == JournalStatus.COMPLETE })
        val records = reads.flatMap { it.records }
        assertEquals(15, records.count { it.startsWith("U\t") })
        // The closing record holds the time given to close and the number of refused appends, 40 -
        // 15 = 25.
        assertEquals("O\t9999\t25", records.last())
        // The last chunk holds seven unlock records; 307 bytes for their frames plus 39 for the
        // closing record gives its 346 bytes.
        assertEquals(7, UnlockLog.recover(reads.last().records).events.size)

        // A write torn mid-record: everything before it is still read.
        val first = File(dir, names.first())
        // Cutting 5 bytes off 184 leaves 179, so the fourth frame is incomplete and only the three
        // before it read back.
        first.writeBytes(first.readBytes().copyOf(first.length().toInt() - 5))
        val torn = files.read(names.first())
        assertEquals(JournalStatus.TRUNCATED_TAIL, torn.status)
        assertEquals(3, torn.records.size)
        // The store was closed above, so this append is refused.
        assertFalse(store.append(UnlockLog.ok(1), true))
    }
}
