package com.sollemex.fieldwatch.watch

import java.io.IOException

/**
 * The watch's stored field-day journal chunks, addressed by name.
 */
interface JournalFiles {
    /** Reads and decodes a chunk. */
    @Throws(IOException::class)
    fun read(name: String): JournalRead

    /** Deletes a chunk and returns whether it is gone. */
    fun delete(name: String): Boolean

    /** Lists the names of the chunks still stored. */
    fun pending(): List<String>
}
