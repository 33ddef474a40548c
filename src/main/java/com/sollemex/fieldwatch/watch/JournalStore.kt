/*
 * Writes sealed journal records into chunk files in one directory. Each chunk opens with
 * JournalCodec's header under a fresh random file id and then holds frames indexed 0, 1, 2 in
 * order. A chunk that would pass the soft size is closed and a new one started, as long as the
 * directory stays within its limit; otherwise the chunk keeps growing up to the hard size. A record
 * past the hard size is not written and is counted, and the count is written as one overflow record
 * when the chunk is closed, so the reader learns how much is missing. All members lock the store.
 */
package com.sollemex.fieldwatch.watch

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.SecureRandom

/**
 * The chunked, sealed journal writer behind the watch journal and the unlock journal.
 *
 * Chunk names are "<13-digit wall millis>-<8 hex>.fwj", so plain name order is creation order, and
 * only such names count as journals ([isJournalName]).
 */
class JournalStore private constructor(
    private val dir: File,
    private val sealer: Sealer,
    private val softBytes: Long,
    private val hardBytes: Long,
    private val directoryLimit: Long,
) {
    /** The file name of the chunk being written (the live chunk). */
    @Volatile var name: String = ""
        private set

    private lateinit var fileId: ByteArray
    private lateinit var out: FileOutputStream
    private var index = 0
    private var size = 0L
    private var overflow = 0
    private var closed = false

    /**
     * Seals and appends [record], flushing it to the disk when [sync] is set. Returns false when the
     * store is closed or the record was not written because the size limits were reached (it is
     * then counted for the overflow record). Throws when sealing or writing fails.
     */
    @Synchronized
    @Throws(IOException::class)
    fun append(record: String, sync: Boolean): Boolean {
        if (closed) return false
        var frame = JournalCodec.encode(sealer, fileId, index, record)
        // A chunk full to the soft size is closed and a new one started while the directory has
        // room for the new one to fill; otherwise this chunk keeps growing up to the hard size.
        if (index > 0 && size + frame.size > softBytes && directoryBytes() + softBytes <= directoryLimit) {
            finish(System.currentTimeMillis())
            startChunk()
            frame = JournalCodec.encode(sealer, fileId, index, record)
        }
        if (size + frame.size > hardBytes) {
            overflow++
            return false
        }
        write(frame, sync)
        return true
    }

    /**
     * Closes the live chunk: writes the overflow record stamped [wall] when records were dropped,
     * then flushes and closes the file. Later appends return false.
     */
    @Synchronized
    fun close(wall: Long) {
        if (closed) return
        closed = true
        finish(wall)
    }

    private fun write(frame: ByteArray, sync: Boolean) {
        out.write(frame)
        if (sync) out.fd.sync()
        size += frame.size
        index++
    }

    /** The overflow record goes in past the caps: the reader's size gate leaves room for it. */
    private fun finish(wall: Long) {
        try {
            if (overflow > 0) write(JournalCodec.encode(sealer, fileId, index, WatchJournal.overflow(wall, overflow)), true)
            overflow = 0
            out.fd.sync()
        } catch (_: Exception) {
            // The records already written stay readable; only the count is lost.
        } finally {
            try { out.close() } catch (_: IOException) { }
        }
    }

    private fun startChunk() {
        var file: File
        do {
            fileId = ByteArray(JournalCodec.FILE_ID_BYTES).also { random.nextBytes(it) }
            file = File(dir, "%013d-%s.fwj".format(nextStamp(), JournalImport.hex(fileId).take(8)))
        } while (file.exists())
        out = FileOutputStream(file)
        index = 0
        size = 0
        name = file.name
        try {
            out.write(JournalCodec.header(fileId))
            out.fd.sync()
        } catch (e: IOException) {
            try { out.close() } catch (_: IOException) { }
            throw e
        }
        size = JournalCodec.HEADER_BYTES.toLong()
    }

    /** Bytes held by every journal chunk in the directory, the live one included. */
    private fun directoryBytes(): Long =
        dir.listFiles()?.filter { it.isFile && isJournalName(it.name) }?.sumOf { it.length() } ?: 0L

    companion object {
        private val random = SecureRandom()
        private var stamp = 0L

        /** Wall millis that never repeat, so name order stays creation order within a millisecond. */
        @Synchronized
        private fun nextStamp(): Long = maxOf(System.currentTimeMillis(), stamp + 1).also { stamp = it }
        private val NAME = Regex("[0-9]{13}-[0-9a-f]{8}\\.fwj")

        /**
         * Opens a store on a new chunk in [dir] (created when missing). A chunk rotates past
         * [softBytes] while the directory's chunks and a full new one fit in [directoryLimit];
         * otherwise it grows up to [hardBytes] (plus the closing overflow record) and then drops
         * records. Throws when the directory or the chunk cannot be written.
         */
        @Throws(IOException::class)
        fun create(dir: File, sealer: Sealer, softBytes: Long, hardBytes: Long, directoryLimit: Long): JournalStore {
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("The journal folder could not be created.")
            return JournalStore(dir, sealer, softBytes, hardBytes, directoryLimit).apply { startChunk() }
        }

        /** Whether [name] is a journal chunk name; nothing else in a journal folder is read or deleted. */
        fun isJournalName(name: String): Boolean = NAME.matches(name)
    }
}
