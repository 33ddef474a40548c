package com.sollemex.fieldwatch.watch

/** Writes one observation into the notes. */
interface NoteSink {
    /** True when a note carrying [marker] already exists; used for de-duplication. */
    fun hasMarker(marker: String): Boolean

    /**
     * Append one note line.
     * @param needsFollowUp whether this sighting is flagged for follow-up.
     * @throws InterruptedException when the call was interrupted.
     */
    @Throws(InterruptedException::class)
    fun insert(date: String, handle: String, text: String, needsFollowUp: Boolean)
}
