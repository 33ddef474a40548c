/*
 * Exposes a single directory as journal storage. Files are listed and deleted by name only after
 * the journal-name check. Reads are decoded with the given sealer.
 */
package com.sollemex.fieldwatch.watch

import java.io.File
import java.io.IOException

/** [JournalFiles] over a flat on-disk directory. Only files with journal names are
 * exposed; anything else in the directory is ignored, so a stray file can neither be
 * decoded nor deleted. */
class DirectoryFiles(private val dir: File, private val sealer: Sealer) : JournalFiles {
    /**
     * listFiles returns null when the directory is missing or cannot be listed, and that case
     * yields an empty list rather than an exception.
     */
    override fun pending(): List<String> =
        dir.listFiles()?.filter { it.isFile && JournalStore.isJournalName(it.name) }
            ?.map { it.name } ?: emptyList()

    /**
     * A rejected name or an oversized file is returned as an UNREADABLE result, not thrown. A
     * missing file has length 0, so it passes the gate and readBytes throws IOException.
     */
    @Throws(IOException::class)
    override fun read(name: String): JournalRead =
        // Size gate before readBytes: an oversized file must not exhaust memory in the decoder.
        File(dir, name).let { f ->
            if (JournalStore.isJournalName(name) && f.length() <= 4202496L)
                JournalCodec.decode(sealer, f.readBytes())
            else JournalRead(null, emptyList(), JournalStatus.UNREADABLE,
                "The file is not a journal this version reads.")
        }

    // Journal files only: this filter is the whole point (see class doc).
    override fun delete(name: String): Boolean =
        JournalStore.isJournalName(name) && File(dir, name).delete()
}
