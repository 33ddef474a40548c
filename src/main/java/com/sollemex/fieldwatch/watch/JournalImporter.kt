/*
 * Moves the journals kept while the vault was closed into Notes once it is open: first the unlock
 * journal, whose live store is closed so that every chunk can be taken, then the watch journal,
 * leaving out the chunk a running watch is still writing. Each report becomes one note through a
 * NoteSink over the incidents table, and a journal is deleted only after its note is in. Journals
 * that cannot be read stay on disk and are listed in WatchState for the Sweep to retry or discard.
 */
package com.sollemex.fieldwatch.watch

import android.content.Context
import com.sollemex.fieldwatch.data.AppDatabase
import com.sollemex.fieldwatch.data.Incident
import com.sollemex.fieldwatch.data.IncidentDao
import com.sollemex.fieldwatch.sweep.SweepReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Imports the unlock and watch journals into Notes; called by the main screen after every unlock. */
object JournalImporter {
    private val DATE = DateTimeFormatter.ISO_LOCAL_DATE
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** The folder of the watch's session journal. */
    fun watchDirectory(context: Context): File = File(context.filesDir, "watch_journal")

    /**
     * Imports every pending journal and returns the two imports' tallies added together. The
     * unreadable ones also replace [WatchState.unreadableJournals]. Runs on the IO dispatcher.
     */
    suspend fun run(context: Context, db: AppDatabase): JournalImport.Outcome = withContext(Dispatchers.IO) {
        val sink = IncidentNotes(db.incidentDao())
        val unlock = JournalImport.importAll(
            FixedFiles(DirectoryFiles(UnlockJournal.directory(context), KeystoreSealer()), UnlockJournal.rotateAndList(context)),
            sink, emptySet(), ::time, ::date,
        )
        // The live chunk is read before and after listing, so a rotation in between is skipped too.
        val before = WatchState.journalName
        val watchFiles = DirectoryFiles(watchDirectory(context), KeystoreSealer())
        val names = watchFiles.pending()
        val live = if (WatchState.running) setOfNotNull(before, WatchState.journalName) else emptySet()
        val watch = JournalImport.importAll(FixedFiles(watchFiles, names), sink, live, ::time, ::date)
        JournalImport.Outcome(
            imported = unlock.imported + watch.imported,
            alreadySaved = unlock.alreadySaved + watch.alreadySaved,
            emptyRemoved = unlock.emptyRemoved + watch.emptyRemoved,
            unreadable = unlock.unreadable + watch.unreadable,
            failed = unlock.failed + watch.failed,
        ).also { WatchState.unreadableJournals = it.unreadable }
    }

    /**
     * Deletes the named unreadable journals from both journal folders and drops them from
     * [WatchState.unreadableJournals]. Returns how many files were deleted.
     */
    fun discard(context: Context, names: Collection<String>): Int {
        val folders = listOf(UnlockJournal.directory(context), watchDirectory(context))
            .map { DirectoryFiles(it, KeystoreSealer()) }
        val deleted = names.count { name -> folders.any { it.delete(name) } }
        WatchState.unreadableJournals = WatchState.unreadableJournals.filterNot { it.name in names }
        return deleted
    }

    /** The note date: ISO yyyy-MM-dd in local time, as the incidents table requires. */
    internal fun date(wall: Long): String = Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()).format(DATE)

    /** A local date and time for the report lines. */
    internal fun time(wall: Long): String = Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()).format(TIME)

    /**
     * [NoteSink] over the incidents table, under the Sweep's own platform, which Notes shows. The
     * marker is looked for anywhere in a note, through the DAO's LIKE count; both calls block the IO
     * thread they run on.
     */
    private class IncidentNotes(private val dao: IncidentDao) : NoteSink {
        override fun hasMarker(marker: String): Boolean = runBlocking { dao.countWithText("%$marker%") } > 0

        override fun insert(date: String, handle: String, text: String, needsFollowUp: Boolean) {
            runBlocking {
                dao.insert(Incident(date = date, platform = SweepReport.PLATFORM, handle = handle, description = text,
                    evidenceLocation = "", needsFollowUp = needsFollowUp))
            }
        }
    }
}
