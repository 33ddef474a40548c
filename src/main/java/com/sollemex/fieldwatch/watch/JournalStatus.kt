/*
 * Names how far a journal read got: every frame verified, a torn tail after the last good record,
 * a bad record with more bytes after it, a key that could not be used, or a file that is not a
 * journal at all.
 */
package com.sollemex.fieldwatch.watch

/** Where [JournalCodec.decode] stopped, as carried by a [JournalRead]. */
enum class JournalStatus {
    /** Every frame verified to the end of the file. */
    COMPLETE,

    /** The file ends inside its header or its last record (an interrupted write). */
    TRUNCATED_TAIL,

    /** A record failed verification with further bytes after it. */
    CORRUPT,

    /** The journal key could not be obtained or used, or the file was refused before decoding. */
    UNREADABLE,

    /** The file does not start with a journal header this version reads. */
    BAD_HEADER,
}
