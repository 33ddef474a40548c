/*
 * Runs the hand-kept Room DAO implementations on a real in-memory database built from AppDatabase:
 * incidents with their filters, Bluetooth sessions through BleSessionRepository, travel plans, and
 * one open of a version-1 file through the four migrations.
 */
package com.sollemex.fieldwatch.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.sollemex.fieldwatch.ble.BleDevice
import com.sollemex.fieldwatch.ble.BleSessionRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each test opens a fresh in-memory database in open and closes it in close, so ids start again
 * and no rows carry over; allowMainThreadQueries lets runBlocking call the DAOs on the test
 * thread.
 */
@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
    }

    @After
    fun close() = db.close()

    private fun incident(date: String, platform: String, handle: String, description: String = "", evidence: String = "") =
        Incident(date = date, platform = platform, handle = handle, description = description, evidenceLocation = evidence)

    @Test
    fun incidentsInsertUpdateDeleteAndObserve() = runBlocking {
        val dao = db.incidentDao()
        // insert returns the id assigned to the new row, and the order checks compare against
        // these ids.
        val first = dao.insert(incident("2026-01-02", "Mail", "a", "one", "box 1"))
        val second = dao.insert(incident("2026-01-05", "Phone", "b", "two"))
        val third = dao.insert(incident("2026-01-02", "Mail", "c", "three"))
        // date DESC, then id DESC within one date.
        assertEquals(listOf(second, third, first), dao.observeAll().first().map { it.id })

        // first() takes one snapshot from the flow and stops collecting.
        val stored = dao.observeAll().first().single { it.id == first }
        // The stored row equals the inserted values plus the assigned id, so every column,
        // evidenceLocation included, makes the round trip.
        assertEquals(incident("2026-01-02", "Mail", "a", "one", "box 1").copy(id = first), stored)
        // update finds the row by id and rewrites the edited description and follow-up flag.
        dao.update(stored.copy(description = "edited", needsFollowUp = true))
        val edited = dao.observeAll().first().single { it.id == first }
        assertEquals("edited", edited.description)
        assertTrue(edited.needsFollowUp)

        // A collector sees the table change after a delete.
        val seen = mutableListOf<List<Incident>>()
        // launch runs on the runBlocking thread, so the collector only gets to run when the loop
        // below suspends in delay.
        val collector = launch { dao.observeAll().collect { seen.add(it) } }
        // Waits for the first emission before deleting, so that the first list still shows all
        // three rows.
        withTimeout(10_000) { while (seen.isEmpty()) delay(10) }
        assertEquals(3, seen.first().size)
        dao.delete(edited)
        // Waits for a list of two rows rather than for the next emission, so an extra emission of
        // the old contents does not break the check; after 10 seconds withTimeout fails the test.
        withTimeout(10_000) { while (seen.last().size != 2) delay(10) }
        // Without cancel, runBlocking would wait forever for its child collector.
        collector.cancel()
        assertEquals(listOf(second, third), seen.last().map { it.id })
    }

    @Test
    fun incidentFilters() = runBlocking {
        val dao = db.incidentDao()
        val older = dao.insert(incident("2026-02-01", "Sighting", "Red van", "10:00. corner"))
        val newer = dao.insert(incident("2026-02-03", "Sighting", "Red van", "11:00. again"))
        dao.insert(incident("2026-02-02", "Sighting", "Blue car"))
        dao.insert(incident("2026-02-09", "Sweep", "Kitchen", "watch-7f2 in text", "watch-7f2"))

        // For one handle, the newer date (02-03) comes before the older one (02-01).
        assertEquals(listOf(newer, older), dao.listByPlatform("Sighting").filter { it.handle == "Red van" }.map { it.id })
        // All Sighting rows are listed whatever their handle, newest date first, and the Sweep row
        // is left out.
        assertEquals(listOf("2026-02-03", "2026-02-02", "2026-02-01"), dao.listByPlatform("Sighting").map { it.date })
        assertEquals(2, dao.countByPlatformAndHandle("Sighting", "Red van"))
        // The count needs both platform and handle to match: the Sweep row's handle is Kitchen.
        assertEquals(0, dao.countByPlatformAndHandle("Sweep", "Red van"))
        assertEquals(newer, dao.latestByPlatform("Sighting")?.id)
        // The platform must match exactly: "Sweep known tags" has no rows, and the "Sweep" row is
        // not matched.
        assertNull(dao.latestByPlatform("Sweep known tags"))

        // The marker is a LIKE pattern; a row matching in two columns counts once.
        assertEquals(1, dao.countWithText("%watch-7f2%"))
        // Without wildcards the pattern must equal a whole column value, and no value is just
        // "7f2".
        assertEquals(0, dao.countWithText("7f2"))
        // Only the description "11:00. again" holds this text.
        assertEquals(1, dao.countWithText("%again%"))
        // "_" matches any one character, and all four dates fit 2026-02-0_, so the test expects
        // the date column to be searched too.
        assertEquals(4, dao.countWithText("2026-02-0_"))
    }

    @Test
    fun registerRowIsRewrittenInPlace() = runBlocking {
        // As the known-tags and trusted-network saves do: find the register, else insert it, and
        // keep the encoded body in description.
        val dao = db.incidentDao()
        // The first pass finds no register and inserts one with v1; the second finds it and
        // updates it to v2, leaving one row.
        for (body in listOf("v1", "v2")) {
            val register = dao.latestByPlatform("Sweep trusted networks")
            if (register == null) dao.insert(incident("2026-03-01", "Sweep trusted networks", "Trusted networks", body))
            else dao.update(register.copy(description = body))
        }
        assertEquals(listOf("v2"), dao.listByPlatform("Sweep trusted networks").map { it.description })
    }

    /**
     * Only address and stableKeyHex vary; every other field is fixed.
     */
    private fun device(address: String, key: String?) =
        BleDevice(address = address, name = null, rssi = -60, manufacturerDataHex = null,
            firstSeenMillis = 0, lastSeenMillis = 0, stableKeyHex = key)

    @Test
    fun bleSessionsSaveAndPurge() = runBlocking {
        // Four devices carry the keys k1, k1, null and k2; the returned 2 shows that one save
        // keeps each distinct non-null key once and skips null keys.
        val saved = BleSessionRepository.saveSession(db, "Home",
            listOf(device("A", "k1"), device("B", "k1"), device("C", null), device("D", "k2")))
        assertEquals(2, saved)
        // A save with only keyless devices stores nothing and returns 0.
        assertEquals(0, BleSessionRepository.saveSession(db, "Home", listOf(device("C", null))))
        BleSessionRepository.saveSession(db, "Cafe", listOf(device("E", "k1")))
        val rows = db.bleSessionDao().getAll()
        assertEquals(listOf("k1", "k1", "k2"), rows.map { it.stableKeyHex }.sorted())
        // compare keeps only keys seen under more than one label: k1 was seen at Home and at Cafe,
        // k2 only at Home. toSet makes the check ignore the order of the labels.
        assertEquals(mapOf("k1" to setOf("Home", "Cafe")), BleSessionRepository.compare(rows).mapValues { it.value.toSet() })

        // A row older than the retention window is purged before the comparison.
        val old = System.currentTimeMillis() - BleSessionRepository.RETENTION_MILLIS - 60_000
        db.bleSessionDao().insertAll(listOf(BleSession(label = "Office", stableKeyHex = "k2", timestampMillis = old)))
        // The inserted old row is expected to come last from getAll.
        assertEquals(old, db.bleSessionDao().getAll().last().timestampMillis)
        // The Office row is purged before the comparison, so k2 never gets a second label and the
        // result is the same as before.
        assertEquals(mapOf("k1" to setOf("Home", "Cafe")), BleSessionRepository.purgeAndCompare(db).mapValues { it.value.toSet() })
        // Only the expired row was removed, leaving the three session rows.
        assertEquals(3, db.bleSessionDao().getAll().size)
        // Long.MAX_VALUE as the cutoff removes every row whose timestamp is below it, which here
        // is all of them.
        db.bleSessionDao().purgeOlderThan(Long.MAX_VALUE)
        assertEquals(emptyList<BleSession>(), db.bleSessionDao().getAll())
    }

    @Test
    fun travelPlansSaveObserveDelete() = runBlocking {
        val dao = db.safeStartEntryDao()
        // The return times are minutes after midnight: 1050 is 17:30 and 600 is 10:00.
        val early = dao.insert(SafeStartEntry(label = "Trail", returnDepartureMinutesOfDay = 1050, sessionLengthMinutes = 90, bufferMinutes = 15, timestampMillis = 1_000))
        val late = dao.insert(SafeStartEntry(label = "Market", returnDepartureMinutesOfDay = 600, sessionLengthMinutes = 45, bufferMinutes = 10, timestampMillis = 2_000))
        val listed = dao.observeAll().first()
        // Plans are listed by timestampMillis, newest first, so Market (2_000) comes before Trail
        // (1_000).
        assertEquals(listOf(late, early), listed.map { it.id })
        // The positional order is id, label, return departure, session length, buffer, timestamp.
        assertEquals(SafeStartEntry(early, "Trail", 1050, 90, 15, 1_000), listed.last())
        dao.delete(late)
        // Deleting an id that does not exist removes nothing and does not throw.
        dao.delete(999)
        assertEquals(listOf(early), dao.observeAll().first().map { it.id })
    }

    @Test
    fun checklistAndFieldEntriesComeInTheirDeclaredOrderAndATakenIdIsIgnored() = runBlocking {
        db.checklistDao().insertAll(listOf(ChecklistItem(category = "B", label = "a"),
            ChecklistItem(category = "A", label = "z"), ChecklistItem(category = "A", label = "b")))
        // Inserted as B a, A z, A b and read back sorted by category, then by label.
        assertEquals(listOf("A b", "A z", "B a"), db.checklistDao().observeAll().first().map { "${it.category} ${it.label}" })

        // Kind, then category, then the newest first.
        val dao = db.fieldEntryDao()
        val pantry = dao.insert(FieldEntry(kind = "RESOURCE", category = "FOOD", title = "Pantry", updatedAt = 1))
        dao.insert(FieldEntry(kind = "RESOURCE", category = "CASH", title = "Fund", updatedAt = 4))
        dao.insert(FieldEntry(kind = "NEED", category = "SHELTER", title = "Bed", updatedAt = 2))
        dao.insert(FieldEntry(kind = "RESOURCE", category = "FOOD", title = "Kitchen", updatedAt = 3))
        // NEED comes before RESOURCE, CASH before FOOD, and within FOOD, Kitchen (updatedAt 3)
        // comes before Pantry (updatedAt 1).
        assertEquals(listOf("Bed", "Fund", "Kitchen", "Pantry"), dao.observeAll().first().map { it.title })
        // Inserting with an id that is already taken returns -1 and keeps the existing row
        // unchanged.
        assertEquals(-1L, dao.insert(FieldEntry(id = pantry, kind = "RESOURCE", category = "FOOD", title = "Again")))
        assertEquals("Pantry", dao.getAll().single { it.id == pantry }.title)
    }

    @Test
    fun versionOneFileOpensThroughMigrations() = runBlocking {
        // Any leftover file is deleted, so the version-1 schema is always built fresh.
        val file = ctx.getDatabasePath("v1.db").apply { parentFile?.mkdirs(); delete() }
        // Plain SQLite writes the version-1 layout, with two tables and one incident, and stamps
        // the file as version 1.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE checklist_items (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, category TEXT NOT NULL, label TEXT NOT NULL, lastDone TEXT)")
            old.execSQL("CREATE TABLE incidents (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, date TEXT NOT NULL, platform TEXT NOT NULL, handle TEXT NOT NULL, description TEXT NOT NULL, evidenceLocation TEXT NOT NULL)")
            old.execSQL("INSERT INTO incidents (date, platform, handle, description, evidenceLocation) VALUES ('2025-05-01', 'Mail', 'x', 'kept', '')")
            old.version = 1
        }
        // Room opens the file at version 1 and must run all four migrations in order to reach the
        // current schema.
        val migrated = Room.databaseBuilder(ctx, AppDatabase::class.java, file.absolutePath)
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
            .allowMainThreadQueries().build()
        try {
            assertEquals(listOf("kept"), migrated.incidentDao().observeAll().first().map { it.description })
            // The version-1 checklist table was empty, so the rows counted here are added while
            // the file is opened.
            assertTrue(migrated.checklistDao().count() > 0)
            // The field entries table exists after migration and starts out empty.
            assertEquals(emptyList<FieldEntry>(), migrated.fieldEntryDao().getAll())
        } finally {
            // Closing in finally releases the file even when an assertion fails.
            migrated.close()
        }
    }
}
