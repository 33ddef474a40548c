/*
 * Seals text records into a length-framed journal file and reads such files back, keeping every
 * record that verifies before the first fault. Writers call header(fileId) first, then encode with
 * indexes 0, 1, 2 in order, because decode opens the nth frame with index n in its associated
 * data. Both directions share one Sealer and the associated data built by aad. Decode reports
 * where it stopped as a torn tail, corruption, an unusable key or a bad header.
 */
package com.sollemex.fieldwatch.watch

/**
 * The on-watch shape of the field-day journal: a magic header carrying the day's file id, then one record per sealed local
 * envelope, each framed by its length so a torn tail can be found.
 *
 * Layout:
 *  - magic "FWJ1" · 16-byte file id (20-byte header)
 *  - then, repeated: 2-byte big-endian length · sealed record
 *
 * The header is not encrypted. Everything a record holds stays inside it.
 *
 * Each record's AEAD associated data is the file id plus that record's position, so a record cannot be replayed into another
 * day's file and records cannot be reordered without failing their tags.
 *
 * Decoding reports how far it got: every record verified before the first problem is returned along with a status saying
 * what stopped it.
 */
object JournalCodec {
    /** `FWJ1`, which is followed by the 16-byte field-day file id. */
    val MAGIC: ByteArray = "FWJ1".toByteArray(Charsets.US_ASCII)
    const val FILE_ID_BYTES: Int = 16
    const val HEADER_BYTES: Int = 4 + FILE_ID_BYTES

    private const val NONCE = 12
    private const val TAG = 16
    const val MAX_PLAIN: Int = 1024
    /**
     * These bounds come to 29 and 1052 bytes, well within the 65535 that the 2-byte length prefix
     * can carry.
     */
    private const val MIN_SEALED = NONCE + TAG + 1
    private const val MAX_SEALED = NONCE + TAG + MAX_PLAIN

    /** The 20-byte header that opens a day's journal file. */
    fun header(fileId: ByteArray): ByteArray {
        // A wrong-sized id throws IllegalArgumentException, so the header is always exactly 20
        // bytes.
        require(fileId.size == FILE_ID_BYTES)
        return MAGIC + fileId
    }

    /**
     * Appends the index as four big-endian bytes to the 16-byte id, giving 20 bytes; for example,
     * index 258 adds 00 00 01 02.
     */
    private fun aad(fileId: ByteArray, index: Int): ByteArray =
        fileId + byteArrayOf((index ushr 24).toByte(), (index ushr 16).toByte(), (index ushr 8).toByte(), index.toByte())

    /** Frames one record: 2-byte length + sealed envelope. */
    fun encode(sealer: Sealer, fileId: ByteArray, index: Int, record: String): ByteArray {
        val plain = record.toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters, and an empty record is refused.
        require(plain.isNotEmpty() && plain.size <= MAX_PLAIN) { "journal record length ${plain.size}" }
        val sealed = sealer.seal(plain, aad(fileId, index))
        // Keeps every written frame inside the length range that decode accepts.
        check(sealed.size in MIN_SEALED..MAX_SEALED) { "sealed length ${sealed.size}" }
        // Big-endian length prefix: a 300-byte envelope is written as 0x01 0x2C followed by the
        // envelope.
        return byteArrayOf((sealed.size ushr 8).toByte(), sealed.size.toByte()) + sealed
    }

    /**
     * Walks a journal file and returns every record it can authenticate, in order.
     *
     * Decoding stops at the first problem. A bad length or an unverifiable record at the very end of the file is reported
     * as a torn tail; one with further bytes after it is reported as corruption.
     */
    fun decode(sealer: Sealer, bytes: ByteArray): JournalRead {
        if (bytes.isEmpty()) return JournalRead(null, emptyList(), JournalStatus.COMPLETE, "The file was empty.")
        if (bytes.size < HEADER_BYTES) {
            // A short file that starts like the magic is a header cut short; anything else is not a journal.
            val prefixLength = minOf(bytes.size, MAGIC.size)
            // For example, the 3-byte file "FWJ" is a header cut short, while "ABC" is not a
            // journal.
            val startedHere = bytes.copyOfRange(0, prefixLength).contentEquals(MAGIC.copyOfRange(0, prefixLength))
            return if (startedHere)
                JournalRead(null, emptyList(), JournalStatus.TRUNCATED_TAIL, "The file ended inside its header.")
            else
                JournalRead(null, emptyList(), JournalStatus.BAD_HEADER, "This is not a watch journal.")
        }
        if (!bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            return JournalRead(null, emptyList(), JournalStatus.BAD_HEADER, "This is not a watch journal this version can read.")
        }
        val fileId = bytes.copyOfRange(MAGIC.size, HEADER_BYTES)
        val records = mutableListOf<String>()
        var pos = HEADER_BYTES
        // Each pass moves past exactly one checked frame, so landing exactly on the end means
        // every frame verified.
        while (pos != bytes.size) {
            if (bytes.size - pos < 2) {
                return JournalRead(fileId, records, JournalStatus.TRUNCATED_TAIL, "The last record was cut short.")
            }
            val len = ((bytes[pos].toInt() and 0xff) shl 8) or (bytes[pos + 1].toInt() and 0xff)
            if (len !in MIN_SEALED..MAX_SEALED) {
                // Nothing after the length field: treat it as a torn tail.
                val tail = pos + 2 >= bytes.size
                return JournalRead(
                    fileId, records,
                    if (tail) JournalStatus.TRUNCATED_TAIL else JournalStatus.CORRUPT,
                    "Record ${records.size + 1} has an impossible length."
                )
            }
            if (bytes.size - pos - 2 < len) {
                return JournalRead(fileId, records, JournalStatus.TRUNCATED_TAIL, "The last record was cut short.")
            }
            val opened = try {
                // The index is the count of records already verified, which equals this frame's
                // position because any failure returns before a frame is skipped.
                sealer.open(bytes.copyOfRange(pos + 2, pos + 2 + len), aad(fileId, records.size))
            } catch (e: SealerException) {
                // The key could not be used; stop and say why.
                return JournalRead(fileId, records, JournalStatus.UNREADABLE, e.message ?: "The journal key could not be used.")
            }
            if (opened == null) {
                // Verification failed: a torn tail if this was the last frame, corruption otherwise.
                val tail = pos + 2 + len >= bytes.size
                return if (tail) JournalRead(fileId, records, JournalStatus.TRUNCATED_TAIL, "The last record could not be verified.")
                else JournalRead(fileId, records, JournalStatus.CORRUPT, "Record ${records.size + 1} could not be verified.")
            }
            records.add(String(opened, Charsets.UTF_8))
            pos += 2 + len
        }
        return JournalRead(fileId, records, JournalStatus.COMPLETE)
    }
}
