/*
 * Turns each pending journal into at most one note through the JournalFiles and NoteSink ports,
 * keeping a per-file tally. Names in the skip set are dropped, the rest are sorted, and each file
 * is read and then routed. Empty or unreadable reads are settled first. Unlock journals go through
 * importUnlock, and all others are recovered, checked against their marker, rendered by noteText
 * and inserted. The insert always comes before the delete, and the marker check lets a retry
 * finish a delete without writing a duplicate note.
 */
package com.sollemex.fieldwatch.watch

/**
 * Turns the watch's sealed journals into ordinary field notes when the vault next unlocks.
 *
 * Storage and the database are reached only through the [JournalFiles] and [NoteSink] ports.
 *
 * Policy:
 *  * A journal is deleted only once its note is written. A failed insert leaves the file in
 *    place to be retried on the next import.
 *  * Eligible journals are taken in file-name order.
 *  * A journal whose marker already has a note is deleted without creating a second note.
 *  * A journal holding no record is removed when it read cleanly; otherwise it is kept and
 *    reported as unreadable.
 */
object JournalImport {

    /**
     * Each non-skipped pending name ends up in exactly one of these five buckets.
     */
    data class Outcome(
        val imported: Int,
        val alreadySaved: Int,
        val emptyRemoved: Int,
        val unreadable: List<Unreadable>,
        /** Names whose note could not be written; they were kept and will be retried. */
        val failed: List<String>,
    )

    /**
     * The reason is a readable sentence taken from an exception message, the read's detail, or a
     * fixed fallback.
     */
    data class Unreadable(val name: String, val reason: String)

    /** Stable provenance marker stored in the note, so a retry can recognise its own note. */
    fun marker(fileIdHex: String, records: Int) = "#fieldwatch-journal:$fileIdHex:$records"

    /**
     * Each byte is written as two lowercase hex digits, and a negative Byte is formatted unsigned,
     * so bytes 0x0A and 0xFF give "0aff".
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    /**
     * All pending journals become notes (or are cleared) in one pass. Synchronized so that two
     * concurrent calls cannot import the same journal twice.
     */
    @Synchronized
    fun importAll(
        files: JournalFiles,
        sink: NoteSink,
        /** Journal names to leave untouched. */
        skip: Set<String>,
        time: (Long) -> String,
        date: (Long) -> String,
    ): Outcome {
        // Each counter feeds the field of the same name in the returned Outcome.
        var imported = 0
        var alreadySaved = 0
        var emptyRemoved = 0
        val unreadable = ArrayList<Unreadable>()
        val failed = ArrayList<String>()
        // Skip filtering happens before sorting, so skipped names are never counted anywhere;
        // sorted() gives plain lexicographic String order.
        val pending = files.pending().filterNot { it in skip }.sorted()
        for (name in pending) {
            // Any exception from read marks the file unreadable and leaves it on disk.
            val read = try {
                files.read(name)
            } catch (e: Exception) {
                // When the exception has no message, the exception's simple class name is used
                // instead.
                unreadable += Unreadable(name, "The file could not be read: ${e.message ?: e.javaClass.simpleName}")
                continue
            }
            // This check comes before the UNREADABLE check, so an UNREADABLE journal with no
            // records is reported through the else branch below.
            if (read.records.isEmpty()) {
                // No records: a cleanly read file is removed; anything else is kept and reported.
                when (read.status) {
                    // Only these two statuses count as a clean read; CORRUPT, UNREADABLE and any
                    // other status keep the file.
                    JournalStatus.COMPLETE, JournalStatus.TRUNCATED_TAIL -> {
                        files.delete(name)
                        emptyRemoved++
                    }
                    else -> unreadable += Unreadable(name, read.detail.ifBlank { "The journal could not be read." })
                }
                continue
            }
            // Reached only when at least one record was read.
            if (read.status == JournalStatus.UNREADABLE) {
                // The journal key could not be produced; the file is kept and the reason reported.
                unreadable += Unreadable(
                    name,
                    read.detail.ifBlank { "The journal key could not be used." },
                )
                continue
            }
            // Uses the journal's own id bytes in hex, or else the file name without ".fwj", so
            // "a1.fwj" gives "a1" and a marker such as "#fieldwatch-journal:a1:12".
            val fileId = read.fileId?.let(::hex) ?: name.removeSuffix(".fwj")
            // Unlock journals take a separate path and never reach WatchJournal.recover.
            if (UnlockLog.isUnlockRecords(read.records)) {
                when (importUnlock(read, fileId, sink, time, date)) {
                    UnlockResult.IMPORTED -> { files.delete(name); imported++ }
                    UnlockResult.ALREADY -> { files.delete(name); alreadySaved++ }
                    // No unlock episodes: nothing to import, so the file is removed.
                    UnlockResult.NOTHING -> { files.delete(name); emptyRemoved++ }
                    // Nothing is deleted here, so the file is retried on the next import.
                    UnlockResult.FAILED -> failed += name
                }
                continue
            }
            val recovered = WatchJournal.recover(read.records)
            // The count here is recovered.recordCount, while importUnlock uses the raw record
            // count, so the same file read again yields the same marker.
            val marked = marker(fileId, recovered.recordCount)
            if (sink.hasMarker(marked)) {
                // The note was already written; only the delete is left.
                files.delete(name)
                alreadySaved++
                continue
            }
            val body = noteText(recovered, read, marked, time)
            // In away mode, attention is needed when AwayReport flags any event; otherwise it is
            // needed when any finding is not known.
            val needsAttention = if (recovered.away) AwayReport.needsLook(recovered.awayEvents, time).isNotEmpty()
                else recovered.findings.any { !it.known }
            val title = if (recovered.away) "Away mode" else "Watch"
            try {
                sink.insert(
                    date = date(recovered.startedWall ?: recovered.lastWall ?: 0L),
                    handle = if (recovered.cleanStop) title else "$title (recovered)",
                    text = body,
                    needsFollowUp = needsAttention,
                )
            } catch (e: Exception) {
                // An insert failure keeps the journal, and the loop moves on to the next file.
                failed += name
                continue
            }
            // The delete runs only after a successful insert.
            files.delete(name)
            imported++
        }
        return Outcome(imported, alreadySaved, emptyRemoved, unreadable, failed)
    }

    // ----------------------------------------------------------------- body

    fun noteText(
        r: WatchJournal.Recovered,
        read: JournalRead,
        marker: String,
        time: (Long) -> String,
    ): String {
        val lines = ArrayList<String>()
        lines += "Recovered from the watch journal, a record the watch kept while the vault was closed."
        // A clean stop says so; otherwise the time of the last record is given.
        val log = CoverageLog()
        // Each health entry is logged as an instant at its own wall time, and a closing STOPPED at
        // the last record time bounds the coverage.
        r.health.forEach { log.record(Health(it.state, it.reasons), it.wall, it.wall) }
        val last = r.lastWall ?: 0L
        log.record(Health(MonitorState.STOPPED), last, last)
        // This sentence goes to the report as its ending text.
        val coverage = if (r.cleanStop) "Stopped normally."
        else "The watch ended without being stopped (restart, crash, app kill or permission removed)." +
            (r.lastWall?.let { " The last record was at ${time(it)}; nothing is known after that." } ?: "")
        // Away journals are rendered by AwayReport and all others by WatchReport, and both get the
        // same coverage and ending.
        if (r.away) {
            val input = AwayReport.Input(
                startedWall = r.startedWall ?: r.lastWall,
                running = false,
                health = Health(MonitorState.STOPPED),
                coverage = log.summary(last, last),
                events = r.awayEvents,
                journalNote = journalNote(r, read),
                endNote = coverage,
            )
            lines += AwayReport.lines(input, time)
        } else {
            // Each finding becomes a FollowFinding spanning from 0 to its minutes in milliseconds,
            // so 5 minutes gives 300000, with its single wall time as both its first and last
            // sighting. Movement was measured when any finding carries a distance.
            val input = WatchReport.Input(
                startedWall = r.startedWall ?: r.lastWall,
                running = false,
                health = Health(MonitorState.STOPPED),
                coverage = log.summary(last, last),
                tagsHeard = null,
                located = r.findings.any { it.metres != null },
                lastAdvertisementWall = null,
                findings = r.findings.map { tf ->
                    FollowFinding(
                        key = tf.tag,
                        label = tf.label,
                        level = tf.level,
                        firstSeenMillis = 0L,
                        lastSeenMillis = tf.minutes * 60_000,
                        windows = tf.windows,
                        metres = tf.metres,
                        firstWallMillis = tf.wall,
                        lastWallMillis = tf.wall,
                        tracker = tf.tracker,
                    )
                },
                known = r.findings.filter { it.known }.map { it.tag }.toSet(),
                downgrades = r.cells.filter { it.downgrade },
                lastError = null,
                allDevices = r.allDevices,
                journalNote = journalNote(r, read),
                endNote = coverage,
            )
            lines += WatchReport.lines(input, time)
        }
        // Provenance goes last: it is the import's bookkeeping, not the watch's finding.
        lines += marker
        // The lines are joined with newlines, so the marker is always the final line of the body.
        return lines.joinToString("\n")
    }

    /**
     * Returns NOTHING before the marker check, so a journal with no episodes never touches the
     * sink.
     */
    private fun importUnlock(
        read: JournalRead,
        fileId: String,
        sink: NoteSink,
        time: (Long) -> String,
        date: (Long) -> String,
    ): UnlockResult {
        // The note is dated from the first episode's firstWall; only an insert exception is turned
        // into FAILED.
        val recovered = UnlockLog.recover(read.records)
        val episodes = UnlockLog.episodes(recovered.events)
        if (episodes.isEmpty()) return UnlockResult.NOTHING

        val marked = marker(fileId, read.records.size)
        if (sink.hasMarker(marked)) return UnlockResult.ALREADY

        val body = (UnlockLog.lines(recovered, statusText(read), time) + marked).joinToString("\n")
        return try {
            sink.insert(
                date = date(episodes.first().firstWall),
                handle = "Unlock attempts",
                text = body,
                needsFollowUp = UnlockLog.needsLook(episodes),
            )
            UnlockResult.IMPORTED
        } catch (e: Exception) {
            UnlockResult.FAILED
        }
    }

    /**
     * importAll maps each result onto its counters and decides whether the file is deleted.
     */
    private enum class UnlockResult { IMPORTED, ALREADY, NOTHING, FAILED }

    /**
     * COMPLETE and any status other than the two below give null, which adds no status text;
     * CORRUPT includes the read's detail.
     */
    private fun statusText(read: JournalRead): String? = when (read.status) {
        JournalStatus.TRUNCATED_TAIL -> "The last record was cut short or could not be verified " +
            "(an interrupted write); everything before it was recovered."
        JournalStatus.CORRUPT -> "A record failed verification (${read.detail}); the records " +
            "before it were recovered and the rest could not be."
        else -> null
    }

    /**
     * Joins the status text, overflow and skipped counts with spaces and returns null when none
     * apply. For example, overflow 3 with a clean status gives just the size-limit sentence.
     */
    private fun journalNote(r: WatchJournal.Recovered, read: JournalRead): String? {
        val parts = ArrayList<String>()
        statusText(read)?.let { parts += it }
        if (r.overflow > 0) parts += "${r.overflow} record(s) were not saved because the journal " +
            "reached its size limit."
        if (r.skipped > 0) parts += "${r.skipped} record(s) were not understood and were skipped."
        // ifBlank turns an empty parts list into null rather than an empty string.
        return parts.joinToString(" ").ifBlank { null }
    }
}
